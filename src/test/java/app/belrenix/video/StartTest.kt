/*
 * First recreates the activity to show that Fp.init reuses the stored id. Then it launches a
 * second activity from an invite link carrying the owner's code. Finally it waits until Backend
 * lists this fingerprint as invited and has counted two more visits.
 */
package app.belrenix.video

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.Backend

/** The start: the fingerprint is kept, the visit reported and a launch link's invite reported. */
@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule(order = 0) val standIn = StandIn()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test fun startKeepsFingerprintAndReportsVisitAndInvite() {
        val visits = Backend.visits
        val fp = Fp.id
        // Recreating runs onCreate again, which must read the id rather than replace it.
        app.activityRule.scenario.recreate()
        assertEquals(fp, Fp.id)
        assertEquals(fp, app.activity.getSharedPreferences("fp", Context.MODE_PRIVATE).getString("id", null))
        val owner = Backend.user("owner")
        ActivityScenario.launch<MainActivity>(Intent(app.activity, MainActivity::class.java).setData(Uri.parse("https://belrenix.app/i?ref=${owner.inviteCode}"))).use {
            // One visit comes from the recreate and one from the link launch. Polling is needed
            // because the reports run on a background thread.
            StandIn.waitFor { owner.invited == setOf(fp) && Backend.visits >= visits + 2 }
        }
    }
}
