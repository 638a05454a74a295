// Stand-in for the JPush Android SDK: a custom (pass-through) message with its text.
package cn.jpush.android.api

class CustomMessage(val message: String?)
