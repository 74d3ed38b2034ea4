package com.ixdevia.student.spike.commerce

import android.content.Context
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.ixdevia.student.spike.delivery.StudentApi
import com.ixdevia.student.spike.stubs.AndroidKeyStoreStandIn
import com.ixdevia.student.spike.stubs.Billing
import com.ixdevia.student.spike.stubs.StudentServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The wallet against the local server's billing stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner::class)
class CommerceHostTest {
    @get:Rule
    val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var server: StudentServer

    @Before
    fun start() {
        AndroidKeyStoreStandIn.install()
        server = StudentServer.start()
        System.setProperty(StudentApi.URL_PROPERTY, server.baseUrl)
    }

    @After
    fun stop() {
        CommerceUi.close()
        System.clearProperty(StudentApi.URL_PROPERTY)
        server.stop()
    }

    @Test
    fun theWalletShowsTheUnpaidAccount() {
        // Attaching and refreshing before composing means the host's first frame already shows the
        // fetched account.
        CommerceGraph.attach(app)
        runBlocking { CommerceGraph.refreshNow() }
        rule.setContent { CommerceHost() }
        CommerceUi.open()

        rule.onNodeWithTag("commerce-wallet").assertExists()
        rule.onNodeWithText("ফ্রি AI trial শেষ").assertExists()
        rule.onNodeWithText("০ AI credits").assertExists()
        // No grant and a paid default mode: nothing the commerce guard keeps is open.
        assertFalse(CommerceGraph.trial())
        assertFalse(CommerceGraph.allowed("res-simulat001"))
        assertEquals(0, CommerceGraph.ownedResources().size)
    }

    @Test
    fun buyingAPackOpensTheManualPaymentWhoseClaimIsSentAndUnlocksNothing() {
        CommerceGraph.attach(app)
        runBlocking { CommerceGraph.refreshNow() }
        rule.setContent { CommerceHost() }
        CommerceUi.open("pack")
        // onNode fails unless exactly one toggleable node is on screen.
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithTag("commerce-action").performClick()

        // Waits until the action has moved to the manual payment page.
        rule.waitUntil(10_000) { CommerceUi.page.value == "manual" }
        rule.onNodeWithText("bKash পেমেন্ট").assertExists()
        rule.onNodeWithText(Billing.RECEIVER).assertExists()
        // The transaction id is typed in lower case; it is expected back in upper case below.
        rule.onNodeWithText("ট্রানজেকশন ID").performTextInput("ab12cd34ef")
        rule.onNodeWithText("প্রেরকের নম্বরের শেষ ৪ ডিজিট").performTextInput("০১৭৯")
        rule.onNodeWithText("যাচাইয়ের জন্য পাঠাও").performScrollTo().performClick()

        rule.waitUntil(10_000) { CommerceUi.page.value == "wallet" }
        // The refresh after the claim brings the one order back, claimed.
        val orders = { CommerceGraph.objects(CommerceGraph.state.value.account?.optJSONArray("orders")) }
        rule.waitUntil(10_000) { orders().any { it.has("claimedTransaction") } }
        // single() also checks that the claim did not create a second order.
        assertEquals("AB12CD34EF", orders().single().optString("claimedTransaction"))
        // The stand-in never pays an order: the pack stays locked.
        assertFalse(CommerceGraph.ownsCurrentPack())
        assertFalse(CommerceGraph.allowed("res-simulat001"))
    }
}
