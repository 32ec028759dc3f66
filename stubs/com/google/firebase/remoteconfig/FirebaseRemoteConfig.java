/*
 * Stand-in for Firebase Remote Config, which no registry here serves: only the members that
 * com.tellerio.RemoteConfig calls. Its backend cannot be had here, so what a fetch brings is the
 * BACKEND map, empty unless a test puts values there.
 */
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
  /** The stand-in backend: the values a fetch would bring. */
  public static final Map<String, String> BACKEND = new HashMap<>();

  private static FirebaseRemoteConfig instance;

  private FirebaseRemoteConfigSettings settings;
  private final Map<String, String> defaults = new HashMap<>();
  private final Map<String, String> activated = new HashMap<>();

  public static synchronized FirebaseRemoteConfig getInstance() {
    if (instance == null) {
      instance = new FirebaseRemoteConfig();
    }
    return instance;
  }

  public synchronized void setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
    this.settings = settings;
  }

  public synchronized void setDefaultsAsync(Map<String, Object> defaults) {
    this.defaults.clear();
    defaults.forEach((key, value) -> this.defaults.put(key, String.valueOf(value)));
  }

  /** Fetches the backend's values and activates them; true when that changed the active values. */
  public synchronized boolean fetchAndActivate() {
    Map<String, String> fetched = new HashMap<>(BACKEND);
    boolean changed = !fetched.equals(activated);
    activated.clear();
    activated.putAll(fetched);
    return changed;
  }

  public synchronized String getString(String key) {
    if (activated.containsKey(key)) {
      return activated.get(key);
    }
    return defaults.getOrDefault(key, "");
  }
}
