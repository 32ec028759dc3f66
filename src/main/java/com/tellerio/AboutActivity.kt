/*
 * Builds an about screen showing the app name and installed version, tappable profile rows and an
 * update check. onCreate fills the header, builds the profile rows through addLinks, then starts
 * checkForUpdate. That method reads a version JSON on a worker thread and posts the result back to
 * the main thread. Depending on whether the remote version code is higher and on two remote flags,
 * the screen shows a release download button, a debug download row, an up-to-date message or a
 * failure message.
 */
package com.tellerio

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.PackageInfoCompat
import com.tellerio.databinding.ActivityAboutBinding
import com.tellerio.databinding.ItemAboutLinkBinding
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class AboutActivity : AppCompatActivity() {

    companion object {
        /**
         * Location of version.json that describes the latest released version and
         * points at the latest release of each flavor, using the keys
         * "latestVersionCode", "latestVersionName", "release_url" and "debug_url".
         */
        private const val VERSION_JSON_URL = "https://updates.example/version.json"
    }

    /**
     * title and subtitle are shown as text; url is parsed into a view intent when the row is
     * tapped.
     */
    private data class LinkItem(val title: String, val subtitle: String, val url: String)

    /**
     * Set in onCreate before any listener or the update thread can read it.
     */
    private lateinit var binding: ActivityAboutBinding

    /**
     * Shown in this order; addLinks puts a divider between each pair, so these eight entries give
     * seven dividers.
     */
    private val profileLinks = listOf(
        LinkItem("LinkedIn", "janedoe", "https://www.linkedin.com/in/janedoe/"),
        LinkItem("GitHub", "janedoe", "https://github.com/janedoe"),
        LinkItem("Stack Overflow", "Jane Doe", "https://stackoverflow.com/users/1234567/jane-doe"),
        LinkItem("Medium", "@janedoe", "https://medium.com/@janedoe"),
        LinkItem("Substack", "janedoe", "https://janedoe.substack.com/"),
        LinkItem("X (Twitter)", "@janedoe", "https://x.com/janedoe"),
        LinkItem("Quora", "Jane Doe", "https://www.quora.com/profile/Jane-Doe"),
        LinkItem("Facebook", "janedoe", "https://www.facebook.com/janedoe"),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAboutBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener {
            Analytics.logBackButtonClick()
            finish()
        }

        binding.tvAppName.text = getString(R.string.app_name)
        binding.tvVersion.text = getString(R.string.about_version, appVersionName())

        addLinks(binding.linksContainer, profileLinks) { link ->
            Analytics.logConnectLinkClick(link.title)
        }

        // Runs last so the status text and download views it changes are already bound.
        checkForUpdate()
    }

    /**
     * Reads the package info on each call; a null versionName becomes an empty string.
     */
    private fun appVersionName(): String =
        packageManager.getPackageInfo(packageName, 0).versionName ?: ""

    /**
     * PackageInfoCompat returns a long version code on every API level, so the comparison in
     * checkForUpdate needs no version checks.
     */
    private fun appVersionCode(): Long =
        PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))

    private fun checkForUpdate() {
        binding.tvUpdateStatus.text = getString(R.string.update_checking)

        // Network I/O may not run on the main thread, so the request and parsing run on a new
        // thread and every view change is posted back with runOnUiThread.
        Thread {
            try {
                val connection = URL(VERSION_JSON_URL).openConnection() as HttpURLConnection
                // Connecting and reading each give up after 5,000 ms and throw into the catch
                // below.
                connection.connectTimeout = 5_000
                connection.readTimeout = 5_000

                val body = connection.inputStream.bufferedReader().use { it.readText() }
                connection.disconnect()

                // getInt and getString throw if a key is missing or has the wrong type, so an
                // incomplete file also ends in the failure message.
                val json = JSONObject(body)
                val latestCode = json.getInt("latestVersionCode")
                val latestName = json.getString("latestVersionName")
                val releaseUrl = json.getString("release_url")
                val debugUrl = json.getString("debug_url")

                runOnUiThread {
                    // Only a strictly higher remote code counts; remote 12 against installed 12
                    // takes the up-to-date branch.
                    if (latestCode > appVersionCode()) {
                        binding.tvUpdateStatus.text =
                            getString(R.string.update_available, latestName)
                        // The two flags work independently; either may be on without the other.
                        val showRelease = RemoteConfig.showReleaseApkLink()
                        val showDebug = RemoteConfig.showDebugApkLink()

                        if (showRelease) {
                            binding.btnDownloadLatest.visibility = View.VISIBLE
                            binding.btnDownloadLatest.setOnClickListener {
                                Analytics.logDownloadLatestVersionClick(latestName)
                                startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse(releaseUrl))
                                )
                            }
                        } else {
                            binding.btnDownloadLatest.visibility = View.GONE
                        }

                        // The debug row is built in downloadsContainer with a secondary title
                        // color and opens debugUrl like any other link row.
                        if (showDebug) {
                            addLinks(
                                binding.downloadsContainer,
                                listOf(
                                    LinkItem(
                                        getString(R.string.download_debug_title),
                                        getString(R.string.download_debug_subtitle),
                                        debugUrl
                                    )
                                ),
                                titleColor = getColor(R.color.text_secondary)
                            ) {
                                Analytics.logDownloadDebugVersionClick(latestName)
                            }
                        }

                        // With both flags off, the divider and instructions stay hidden even
                        // though an update exists.
                        val anyDownloadVisible = showRelease || showDebug
                        binding.dividerDownloads.visibility =
                            if (anyDownloadVisible) View.VISIBLE else View.GONE
                        binding.tvDownloadInstructions.visibility =
                            if (anyDownloadVisible) View.VISIBLE else View.GONE
                    } else {
                        binding.tvUpdateStatus.text =
                            getString(R.string.update_up_to_date, appVersionName())
                        binding.btnDownloadLatest.visibility = View.GONE
                        binding.dividerDownloads.visibility = View.GONE
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    binding.tvUpdateStatus.text = getString(R.string.update_check_failed)
                    binding.btnDownloadLatest.visibility = View.GONE
                    binding.dividerDownloads.visibility = View.GONE
                }
            }
        }.start()
    }

    /**
     * Adds a divider only between rows: three links give row, divider, row, divider, row, and an
     * empty list adds nothing.
     */
    private fun addLinks(
        container: LinearLayout,
        links: List<LinkItem>,
        titleColor: Int = getColor(R.color.white),
        onLinkClick: (LinkItem) -> Unit = {}
    ) {
        links.forEachIndexed { index, link ->
            if (index > 0) addDivider(container)
            addLinkRow(container, link, titleColor, onLinkClick)
        }
    }

    private fun addDivider(container: LinearLayout) {
        val divider = View(this).apply {
            // Height 1 is in pixels, which gives a full-width hairline.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1
            )
            setBackgroundColor(getColor(R.color.divider))
        }
        container.addView(divider)
    }

    private fun addLinkRow(
        container: LinearLayout,
        link: LinkItem,
        titleColor: Int = getColor(R.color.white),
        onLinkClick: (LinkItem) -> Unit = {}
    ) {
        // Inflated with attachToRoot false so the container's layout params apply, then added
        // explicitly below.
        val row = ItemAboutLinkBinding.inflate(LayoutInflater.from(this), container, false)
        row.tvLinkTitle.text = link.title
        row.tvLinkTitle.setTextColor(titleColor)
        row.tvLinkSubtitle.text = link.subtitle
        row.root.setOnClickListener {
            // The callback runs before the intent starts, so the click is logged before the viewer
            // opens.
            onLinkClick(link)
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.url)))
        }
        container.addView(row.root)
    }
}
