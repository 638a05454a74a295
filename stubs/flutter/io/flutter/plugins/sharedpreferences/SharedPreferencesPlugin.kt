// Stand-in for the Flutter engine's shared_preferences plugin: the Dart side's values live in the
// "FlutterSharedPreferences" file under the "flutter." prefix, which a caller playing Dart writes itself.
package io.flutter.plugins.sharedpreferences

class SharedPreferencesPlugin
