/*
 * Plain JVM tests with no Robolectric runner, covering recipient matching and the captcha page and
 * proof checks.
 */
package com.velrovio.app

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
  @Test fun pushRecipientMatchesRoleAndId() {
    // One role can list several ids separated by commas; "41,42" contains 42.
    assertTrue(matchesPushRecipient("user:42", "user:41,42"))
    assertTrue(matchesPushRecipient("admin:7", "admin:7"))
    assertFalse(matchesPushRecipient("user:42", "user:41"))
    assertFalse(matchesPushRecipient("user:42", "admin:42"))
    // Ids must match whole; 42 does not match 142.
    assertFalse(matchesPushRecipient("user:42", "user:142"))
    // The role "guest" never matches, even against itself.
    assertFalse(matchesPushRecipient("guest:42", "guest:42"))
    // A zero-padded id is refused on both sides.
    assertFalse(matchesPushRecipient("user:042", "user:042"))
    assertFalse(matchesPushRecipient("", "user:42"))
    assertFalse(matchesPushRecipient("user:42", ""))
  }

  @Test fun captchaInputPolicy() {
    assertTrue(CaptchaInputPolicy.isPage("https://kxb.example/api/security-captcha"))
    // A query string makes a URL fail the page check.
    assertFalse(CaptchaInputPolicy.isPage("https://kxb.example/api/security-captcha?x=1"))
    // A user-info part before the host also fails it.
    assertFalse(CaptchaInputPolicy.isPage("https://u@kxb.example/api/security-captcha"))
    assertTrue(CaptchaInputPolicy.samePage("https://kxb.example/api/security-captcha", "https://kxb.example/api/security-captcha"))
    assertFalse(CaptchaInputPolicy.samePage("https://evil.example/api/security-captcha", "https://kxb.example/api/security-captcha"))
    assertFalse(CaptchaInputPolicy.isProof(""))
    // An empty proof is refused, and so is a proof of 32,769 characters.
    assertFalse(CaptchaInputPolicy.isProof("x".repeat(32769)))
  }
}
