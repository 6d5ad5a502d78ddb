/*
 * Builds the chat navigation drawer from view-model and UI state and hands it to ChatDrawer with
 * one callback per drawer action. Each composition reads the current conversation from uiDelegate.
 * It loads the saved conversation list and stored title only while open is true, then groups them
 * into sections after dropping ids in the deleted set. Plans, memory, browser, screens, settings
 * and about callbacks go through leaveDrawer, while new-conversation and open-conversation go
 * through closeDrawer, which also receives reduceMotion. The avatar and conversation-rect
 * callbacks only write to the shared mutable states for the shape dialog flag and the conversation
 * being acted on.
 */
package com.dradedex.agent.ui

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Rect
import com.dradedex.agent.chat.ConversationSummary
import com.dradedex.agent.settings.Prerequisites
import kotlinx.coroutines.CoroutineScope

/**
 * Inputs arrive as plain values or state holders so invoke() can run as a composable; State fields
 * are read during composition, and the MutableState fields are written from callbacks.
 */
internal class ChatDrawerContent(
    private val open: Boolean,
    private val vm: ChatViewModel,
    private val check: Prerequisites.Check,
    private val scope: CoroutineScope,
    private val reduceMotion: Boolean,
    private val drawer: DrawerState,
    private val onPlans: () -> Unit,
    private val onMemory: () -> Unit,
    private val onBrowser: () -> Unit,
    private val onScreens: () -> Unit,
    private val onSettings: () -> Unit,
    private val uiDelegate: State<ChatUi>,
    private val onAbout: () -> Unit,
    private val updateAvailable: Boolean,
    private val revisionDelegate: MutableIntState,
    private val conversations: () -> List<ConversationSummary>,
    private val conversationTitle: (String) -> String,
    private val othersDelegate: State<List<String>>,
    private val deletedDelegate: State<Set<String>>,
    private val showingShapeDialogDelegate: MutableState<Boolean>,
    private val actingDelegate: MutableState<Pair<DrawerConversation, Rect>?>,
) {
    @Composable
    operator fun invoke() {
        // Conversation list, only loaded while the drawer is open
        val revision = revisionDelegate.intValue
        // Reading intValue above subscribes this composition to revision, so incrementing
        // revisionDelegate reloads the list while the drawer is open; a closed drawer always
        // yields an empty list without calling conversations().
        val list = remember(open, revision) { if (open) conversations() else emptyList() }

        // Title of the current conversation, only looked up while the drawer is open. The current
        // id is a key, so switching conversations refreshes the title even while the drawer stays
        // open.
        val currentId = uiDelegate.value.conversationId
        // conversationTitle returns a non-null String, so storedTitle is null only when the drawer
        // is closed or there is no conversation id.
        val storedTitle = remember(open, revision, currentId) {
            if (open) uiDelegate.value.conversationId?.let { conversationTitle(it) } else null
        }

        // last only feeds the subtitle, which is built only while busy, so an idle conversation
        // always gets an empty subtitle.
        val last = uiDelegate.value.exchanges.lastOrNull()
        val busy = vm.busy()
        val cur =
            CurrentConversation(
                uiDelegate.value.conversationId,
                busy,
                storedTitle ?: ChatCopy.title(uiDelegate.value.exchanges),
                if (busy) {
                    // Uses the first element of what ChatCopy.subtitle returns, passing the live
                    // place of the last exchange only when one exists; a null result becomes an
                    // empty string.
                    ChatCopy.subtitle(
                        last,
                        if (last != null) vm.livePlace(last) else null,
                    )?.first ?: ""
                } else {
                    ""
                },
            )
        val canSwitch = vm.canSwitch()
        val others = othersDelegate.value
        val deleted = deletedDelegate.value
        // others and deleted are read into locals so a change to either re-keys this remember. The
        // current time is captured only when sections are recomputed, so it stays fixed until a
        // key changes.
        val sections = remember(list, cur, others, canSwitch, deleted) {
            drawerSections(
                list.filter { it.id !in deletedDelegate.value },
                cur,
                othersDelegate.value.filter { it !in deletedDelegate.value },
                { vm.sectionTap(it) },
                canSwitch,
                System.currentTimeMillis(),
            )
        }

        // Each callback is remembered against exactly the values it captures, so ChatDrawer
        // receives the same instance across recompositions until one of those values changes.
        val function0: () -> Unit = remember(scope, reduceMotion, drawer, vm) {
            { closeDrawer(scope, reduceMotion, drawer) { vm.newConversation() } }
        }
        val function02: () -> Unit = remember(scope, drawer, onPlans) { { leaveOnPlans(onPlans, scope, drawer) } }
        val function03: () -> Unit = remember(scope, drawer, onMemory) { { leaveOnMemory(onMemory, scope, drawer) } }
        val function04: () -> Unit = remember(scope, drawer, onBrowser) { { leaveOnBrowser(onBrowser, scope, drawer) } }
        val function05: () -> Unit = remember(scope, drawer, onScreens) { { leaveOnScreens(onScreens, scope, drawer) } }
        val function06: () -> Unit = remember(scope, drawer, onSettings) { { leaveOnSettings(onSettings, scope, drawer) } }
        // Opening an item is passed to closeDrawer as its action, the same way as starting a new
        // conversation.
        val function07: (DrawerConversation) -> Unit = remember(scope, reduceMotion, drawer, uiDelegate, vm) {
            { item -> closeDrawer(scope, reduceMotion, drawer) { openConversation(item, vm, uiDelegate) } }
        }
        val function08: () -> Unit = remember(scope, drawer, onAbout) { { leaveOnAbout(onAbout, scope, drawer) } }
        // No keys are needed because it only captures this instance's field.
        val function09: () -> Unit = remember { { showingShapeDialogDelegate.value = true } }
        // Items without an id are ignored, so only stored conversations can be marked for acting
        // on, together with the bounds reported by the drawer.
        val function10: (DrawerConversation, Rect) -> Unit = remember {
            { item, bounds -> if (item.id != null) actingDelegate.value = item to bounds }
        }

        // The first six arguments are positional, so their order must match ChatDrawer's
        // parameters: check, sections, canSwitch, new conversation, plans, memory.
        ChatDrawer(
            check,
            sections,
            canSwitch,
            function0,
            function02,
            function03,
            function04,
            onScreens = function05,
            onSettings = function06,
            onOpen = function07,
            onAbout = function08,
            hasUpdate = updateAvailable,
            onAvatar = function09,
            onConversationRect = function10,
        )
    }

    /**
     * Each leaveOn* helper is an identical wrapper that reorders its arguments into
     * leaveDrawer(scope, state, function); only the name tells the destinations apart.
     */
    private fun leaveOnPlans(
        function: () -> Unit,
        scope: CoroutineScope,
        state: DrawerState,
    ) {
        leaveDrawer(
            scope,
            state,
            function,
        )
    }

    private fun leaveOnMemory(
        function: () -> Unit,
        scope: CoroutineScope,
        state: DrawerState,
    ) {
        leaveDrawer(
            scope,
            state,
            function,
        )
    }

    private fun leaveOnSettings(
        function: () -> Unit,
        scope: CoroutineScope,
        state: DrawerState,
    ) {
        leaveDrawer(
            scope,
            state,
            function,
        )
    }

    private fun leaveOnBrowser(
        function: () -> Unit,
        scope: CoroutineScope,
        state: DrawerState,
    ) {
        leaveDrawer(
            scope,
            state,
            function,
        )
    }

    private fun leaveOnScreens(
        function: () -> Unit,
        scope: CoroutineScope,
        state: DrawerState,
    ) {
        leaveDrawer(
            scope,
            state,
            function,
        )
    }

    private fun leaveOnAbout(
        function: () -> Unit,
        scope: CoroutineScope,
        state: DrawerState,
    ) {
        leaveDrawer(
            scope,
            state,
            function,
        )
    }

    private fun openConversation(
        conversation: DrawerConversation,
        vm: ChatViewModel,
        uiDelegate: State<ChatUi>,
    ) {
        val id = conversation.id
        // Tapping the conversation that is already current, or one without an id, makes no
        // view-model call.
        if (id != null && id != uiDelegate.value.conversationId) {
            // A running conversation is switched to rather than reopened
            if (conversation.running) {
                vm.switchTo(id)
            } else {
                vm.openConversation(id)
            }
        }
    }
}
