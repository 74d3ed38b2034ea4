package com.ixdevia.student.spike.commerce

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.ixdevia.student.spike.delivery.StudentApi
import com.ixdevia.student.spike.stubs.AndroidKeyStoreStandIn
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
}
