/*
 * Drives the requirement intake tab of MainActivity under Robolectric, signed in against the
 * StandIn backend that the class rule sets up once for the whole class. Before each test,
 * openIntake signs in, launches the activity, switches to the intake tab and waits for the form's
 * description option. The tests act through Compose semantics matchers and then check the result
 * in the app's draft DataStore or in the backend's pending sessions. waitFor and count poll the
 * semantics tree, because replies and recompositions finish asynchronously.
 */
package com.evvofen.lovekaifa.ui.client

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evvofen.lovekaifa.LoveKaifaApp
import com.evvofen.lovekaifa.MainActivity
import com.evvofen.lovekaifa.StandIn
import com.evvofen.lovekaifa.core.RequirementDraft
import com.evvofen.lovekaifa.core.RequirementDraftStore
import com.evvofen.lovekaifa.core.requirementDraftDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The requirement intake tab against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class IntakeTest {
    companion object {
        const val PHONE = StandIn.PHONE
        // Without a newer app version, so no update prompt covers the tab.
        @ClassRule @JvmField val standIn = StandIn(StandIn::seedWithoutUpdate)
        /**
         * A getter, so standIn is read at each use rather than captured once when the companion
         * initialises.
         */
        val backend get() = standIn.backend
    }

    /**
     * An empty rule sets no content of its own; it finds the composition of whatever activity
     * ActivityScenario launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<LoveKaifaApp>()

    @Before
    fun openIntake() {
        // Sign-in comes before the launch so that the activity opens already signed in.
        standIn.signIn(app)
        ActivityScenario.launch(MainActivity::class.java)
        waitFor(hasText("提需求"))
        compose.onNodeWithText("提需求").performClick()
        waitFor(hasText("详细描述"))
    }

    /**
     * Polls for up to 15 seconds until at least one node matches; waitUntil throws on timeout, so
     * a node that never appears fails the test here.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** Taps by the node's click action: the floating navigation may lie over the node's centre. */
    private fun tap(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Counts matches instead of testing presence, because the draft name can show in the list, in
     * the field, or in both.
     */
    private fun count(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().size

    @Test
    fun aDetailedDraftIsListedReopenedAndDeleted() {
        compose.onNodeWithText("详细描述").performClick()
        // The form_name tag sits on an ancestor, so the editable node is found by its set-text
        // action beneath that tag.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("form_name"))).performTextInput("点餐小程序")
        tap("保存草稿")
        waitFor(hasText("我的草稿"))
        // Once it is stored, a store made afresh that saves before its load has ended keeps both.
        compose.waitUntil(5_000) { runBlocking { app.requirementDraftDataStore.data.first() }.asMap().isNotEmpty() }
        val store = RequirementDraftStore(app)
        store.upsert(RequirementDraft(id = "d-new", projectName = "外卖小程序"))
        // A size of 2 means the upsert was merged with the draft loaded from disk and did not
        // replace it.
        compose.waitUntil(5_000) { store.drafts.value.size == 2 }
        // Once the form is cleared, the name remains only in the draft list, so the count drops to
        // 1.
        tap("清空表单")
        compose.waitUntil(5_000) { count(hasText("点餐小程序")) == 1 }

        tap("点餐小程序")
        // Reopening the draft puts its name back in the field, giving two nodes: the list entry
        // and the form.
        compose.waitUntil(5_000) { count(hasText("点餐小程序")) == 2 }
        compose.onNodeWithContentDescription("删除草稿").performClick()
        compose.onNodeWithText("删除草稿").performClick()
        // A count of 0 for the heading shows that the draft list is no longer shown after the
        // confirmed delete.
        compose.waitUntil(5_000) { count(hasText("我的草稿")) == 0 }
    }

    @Test
    fun aSimpleRequirementCreatesASessionAndOpensItsChat() {
        // The simple form has a single editable field, so the set-text action alone is enough to
        // find it.
        compose.onNode(hasSetTextAction()).performTextInput("我需要一个电商网站")
        tap("找专属项目经理梳理需求")
        waitFor(hasTestTag("chat_input"))
        // Under the backend's monitor, the test passes if the string form of any pending session
        // contains the typed requirement.
        assertTrue(synchronized(backend) { backend.pendings.values.any { it.toString().contains("我需要一个电商网站") } })
    }
}
