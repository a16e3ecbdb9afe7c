/*
 * Starts the app with London as home and checks two outputs of the main fragment. One is the
 * detailed feedback report, sent as a chooser around a mail intent whose subject carries the
 * device, the location and the data providers. The other is the analytics events gathered in
 * Analytics.events. The list is cleared before each start, so events from earlier tests do not
 * carry over.
 */
package app.main

import android.content.Intent
import android.net.Uri
import android.os.Build
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import platform.Analytics
import yo.activity.AppRun
import yo.host.ServerTest

@RunWith(RobolectricTestRunner::class)
class FeedbackAndAnalyticsTest : ServerTest() {
    private lateinit var run: AppRun

    @Before
    fun start() {
        Analytics.events.clear()
        run = AppRun().home("2643743", "London", "Europe/London").start()
        // Startup is given up to 60 s here.
        assertTrue(run.runUntil(60000) { run.isStarted() })
    }

    @After
    fun finish() {
        run.finish()
    }

    @Test
    fun feedbackBuildsTheMailWithDeviceLocationAndProviders() {
        // The chooser is the next started activity, and the mail intent is wrapped inside it as
        // EXTRA_INTENT.
        run.activity.getMainFragment().feedbackReporter.sendDetailedReport()
        val chooser = shadowOf(run.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("android@acme.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        val subject = mail.getStringExtra(Intent.EXTRA_SUBJECT)!!
        assertTrue(subject, subject.contains(Build.MANUFACTURER + "," + Build.MODEL))
        assertTrue(subject, subject.contains("2643743 London auto"))
        assertTrue(subject, Regex("forecast=\\S+|current=\\S+| foreca").containsMatchIn(subject))
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("LocationManager..."))
    }

    @Test
    fun analyticsRecordsTheExternalLinkAndTheSettingsSnapshot() {
        // The settings snapshot is logged during startup, so it is checked before the list is
        // cleared.
        assertTrue(Analytics.events.any { it.startsWith("geo_location {value=true}") })
        assertTrue(Analytics.events.any { it.startsWith("alarm_clock_enabled") })
        Analytics.events.clear()
        val tracker = run.activity.getMainFragment().analyticsTracker
        tracker.trackExternalLink(Intent().putExtra(Intent.EXTRA_REFERRER, Uri.parse("https://example.org/page")))
        tracker.trackExternalLink(Intent().putExtra(Intent.EXTRA_REFERRER_NAME, "android-app://com.google.android.googlequicksearchbox"))
        tracker.trackExternalLink(Intent().putExtra(Intent.EXTRA_REFERRER_NAME, "android-app://com.google.appcrawler"))
        tracker.trackExternalLink(Intent().putExtra(Intent.EXTRA_REFERRER_NAME, "android-app:///com.google.appcrawler"))
        // Of the four referrers, only the web URL and the search app are recorded; the two crawler
        // names, written with two and with three slashes, log nothing.
        assertEquals(listOf("external_link_visit {source=web}", "external_link_visit {source=Google app}"), Analytics.events)
    }
}
