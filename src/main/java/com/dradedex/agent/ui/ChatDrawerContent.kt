package com.dradedex.agent.ui

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.geometry.Rect
import com.dradedex.agent.chat.ConversationSummary
import com.dradedex.agent.settings.Prerequisites
import kotlinx.coroutines.CoroutineScope

private class ChatDrawerContent(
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
) : Function2<Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        p1: Composer,
        p2: Int,
    ) {
        // When the caller reports nothing changed and the composer allows skipping, the whole body
        // is skipped and the previous drawer output stays in place.
        if ((p2 and 3) == 2 && p1.skipping) {
            p1.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -788331752,
                    p2,
                    -1,
                    "com.dradedex.agent.ui.ChatWithDrawer.<anonymous>.<anonymous> (ChatDrawer.kt:722)",
                )
            }
            // Conversation list, only loaded while the drawer is open
            val revision = revisionDelegate.intValue
            // These groups must run in the same order on every pass, because each remembered value
            // is matched to its slot by position. Making one of them conditional would hand later
            // groups the wrong stored values.
            p1.startReplaceGroup(-1633490746)
            // Non-short-circuit `or` makes every changed() call run, so each key is stored on
            // every pass even when an earlier key already differs.
            val listChanged = p1.changed(open) or p1.changed(revision)
            var rememberedList = p1.rememberedValue()
            if (listChanged || rememberedList === Composer.Companion.Empty) {
                rememberedList =
                    if (open) {
                        conversations()
                    } else {
                        emptyList()
                    }
                p1.updateRememberedValue(rememberedList)
            }
            val list = rememberedList as List<ConversationSummary>
            p1.endReplaceGroup()

            // Title of the current conversation, only looked up while the drawer is open
            val revision2 = revisionDelegate.intValue
            // The current id is a key, so switching conversations refreshes the title even while
            // the drawer stays open.
            val currentId = uiDelegate.value.conversationId
            p1.startReplaceGroup(-1746271574)
            val titleChanged = p1.changed(open) or p1.changed(revision2) or p1.changed(currentId)
            var rememberedTitle = p1.rememberedValue()
            if (titleChanged || rememberedTitle === Composer.Companion.Empty) {
                rememberedTitle =
                    if (open) {
                        // Null when there is no conversation id. The display title then falls back
                        // to one built from the exchanges.
                        uiDelegate.value.conversationId?.let { conversationTitle(it) }
                    } else {
                        null
                    }
                p1.updateRememberedValue(rememberedTitle)
            }
            val storedTitle = rememberedTitle as String?
            p1.endReplaceGroup()

            // The subtitle is shown only while busy. It is an empty string when idle or when
            // ChatCopy.subtitle gives null.
            val last = uiDelegate.value.exchanges.lastOrNull()
            val busy = vm.busy()
            val cur =
                CurrentConversation(
                    uiDelegate.value.conversationId,
                    busy,
                    storedTitle ?: ChatCopy.title(uiDelegate.value.exchanges),
                    if (busy) {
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
            // Deleted ids are removed from both the saved list and the others list before the
            // sections are built.
            p1.startReplaceGroup(-1224400529)
            val sectionsChanged =
                p1.changed(list) or p1.changed(cur) or p1.changed(others) or p1.changed(canSwitch) or
                    p1.changed(deleted)
            var rememberedSections = p1.rememberedValue()
            if (sectionsChanged || rememberedSections === Composer.Companion.Empty) {
                rememberedSections =
                    drawerSections(
                        list.filter { it.id !in deletedDelegate.value },
                        cur,
                        othersDelegate.value.filter { it !in deletedDelegate.value },
                        { vm.sectionTap(it) },
                        canSwitch,
                        System.currentTimeMillis(),
                    )
                p1.updateRememberedValue(rememberedSections)
            }
            val sections = rememberedSections as DrawerSections
            p1.endReplaceGroup()

            p1.startReplaceGroup(-1224400529)
            // Unlike the navigation actions below, this action takes reduceMotion, so reduceMotion
            // is part of its keys.
            val newChanged =
                p1.changedInstance(scope) or p1.changed(reduceMotion) or p1.changed(drawer) or
                    p1.changedInstance(vm)
            var rememberedNew = p1.rememberedValue()
            if (newChanged || rememberedNew === Composer.Companion.Empty) {
                val action: () -> Unit = {
                    closeDrawer(scope, reduceMotion, drawer) { vm.newConversation() }
                }
                rememberedNew = action
                p1.updateRememberedValue(rememberedNew)
            }
            val function0 = rememberedNew as () -> Unit
            p1.endReplaceGroup()

            p1.startReplaceGroup(-1746271574)
            // The plans, memory, browser, screens, settings and about actions are keyed only on
            // scope, drawer and their own callback, because leaveDrawer does not take
            // reduceMotion.
            val plansChanged = p1.changedInstance(scope) or p1.changed(drawer) or p1.changed(onPlans)
            var rememberedPlans = p1.rememberedValue()
            if (plansChanged || rememberedPlans === Composer.Companion.Empty) {
                val action: () -> Unit = { leaveOnPlans(onPlans, scope, drawer) }
                rememberedPlans = action
                p1.updateRememberedValue(rememberedPlans)
            }
            val function02 = rememberedPlans as () -> Unit
            p1.endReplaceGroup()

            p1.startReplaceGroup(-1746271574)
            val memoryChanged = p1.changedInstance(scope) or p1.changed(drawer) or p1.changed(onMemory)
            var rememberedMemory = p1.rememberedValue()
            if (memoryChanged || rememberedMemory === Composer.Companion.Empty) {
                val action: () -> Unit = { leaveOnMemory(onMemory, scope, drawer) }
                rememberedMemory = action
                p1.updateRememberedValue(rememberedMemory)
            }
            val function03 = rememberedMemory as () -> Unit
            p1.endReplaceGroup()

            p1.startReplaceGroup(-1746271574)
            val browserChanged = p1.changedInstance(scope) or p1.changed(drawer) or p1.changed(onBrowser)
            var rememberedBrowser = p1.rememberedValue()
            if (browserChanged || rememberedBrowser === Composer.Companion.Empty) {
                val action: () -> Unit = { leaveOnBrowser(onBrowser, scope, drawer) }
                rememberedBrowser = action
                p1.updateRememberedValue(rememberedBrowser)
            }
            val function04 = rememberedBrowser as () -> Unit
            p1.endReplaceGroup()

            p1.startReplaceGroup(-1746271574)
            val screensChanged = p1.changedInstance(scope) or p1.changed(drawer) or p1.changed(onScreens)
            var rememberedScreens = p1.rememberedValue()
            if (screensChanged || rememberedScreens === Composer.Companion.Empty) {
                val action: () -> Unit = { leaveOnScreens(onScreens, scope, drawer) }
                rememberedScreens = action
                p1.updateRememberedValue(rememberedScreens)
            }
            val function05 = rememberedScreens as () -> Unit
            p1.endReplaceGroup()

            p1.startReplaceGroup(-1746271574)
            val settingsChanged = p1.changedInstance(scope) or p1.changed(drawer) or p1.changed(onSettings)
            var rememberedSettings = p1.rememberedValue()
            if (settingsChanged || rememberedSettings === Composer.Companion.Empty) {
                val action: () -> Unit = { leaveOnSettings(onSettings, scope, drawer) }
                rememberedSettings = action
                p1.updateRememberedValue(rememberedSettings)
            }
            val function06 = rememberedSettings as () -> Unit
            p1.endReplaceGroup()

            p1.startReplaceGroup(-1224400529)
            // The uiDelegate instance is a key because openConversation compares against its
            // current conversation id.
            val conversationChanged =
                p1.changedInstance(scope) or p1.changed(reduceMotion) or p1.changed(drawer) or
                    p1.changed(uiDelegate) or p1.changedInstance(vm)
            var rememberedConversation = p1.rememberedValue()
            if (conversationChanged || rememberedConversation === Composer.Companion.Empty) {
                val action: (DrawerConversation) -> Unit = { item ->
                    closeDrawer(scope, reduceMotion, drawer) {
                        openConversation(item, vm, uiDelegate)
                    }
                }
                rememberedConversation = action
                p1.updateRememberedValue(rememberedConversation)
            }
            val function07 = rememberedConversation as (DrawerConversation) -> Unit
            p1.endReplaceGroup()

            p1.startReplaceGroup(-1746271574)
            val aboutChanged = p1.changedInstance(scope) or p1.changed(drawer) or p1.changed(onAbout)
            var rememberedAbout = p1.rememberedValue()
            if (aboutChanged || rememberedAbout === Composer.Companion.Empty) {
                val action: () -> Unit = { leaveOnAbout(onAbout, scope, drawer) }
                rememberedAbout = action
                p1.updateRememberedValue(rememberedAbout)
            }
            val function08 = rememberedAbout as () -> Unit
            p1.endReplaceGroup()

            // This action has no keys, so it is built once. It keeps writing to the state object
            // held at first composition.
            p1.startReplaceGroup(5004770)
            var rememberedShape = p1.rememberedValue()
            if (rememberedShape === Composer.Companion.Empty) {
                val action: () -> Unit = { showingShapeDialogDelegate.value = true }
                rememberedShape = action
                p1.updateRememberedValue(rememberedShape)
            }
            val function09 = rememberedShape as () -> Unit
            p1.endReplaceGroup()

            p1.startReplaceGroup(5004770)
            var rememberedActing = p1.rememberedValue()
            if (rememberedActing === Composer.Companion.Empty) {
                // Only items with an id can be acted on. For an item without one, the acting state
                // is left as it was.
                val action: (DrawerConversation, Rect) -> Unit = { item, bounds ->
                    if (item.id != null) actingDelegate.value = item to bounds
                }
                rememberedActing = action
                p1.updateRememberedValue(rememberedActing)
            }
            val function10 = rememberedActing as (DrawerConversation, Rect) -> Unit
            p1.endReplaceGroup()

            ChatDrawer(
                check,
                sections,
                canSwitch,
                function0,
                function02,
                function03,
                function04,
                function05,
                function06,
                function07,
                function08,
                updateAvailable,
                function09,
                function10,
                p1,
                0,
                3456,
                0,
            )
            // The end event is emitted only when tracing is active at this point, mirroring the
            // check before the start event.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    /**
     * Each leaveOn helper forwards its callback to leaveDrawer unchanged, with no reduceMotion
     * argument.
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

    /**
     * Does nothing when the item has no id or is already the current conversation, so tapping the
     * open conversation only closes the drawer.
     */
    private fun openConversation(
        conversation: DrawerConversation,
        vm: ChatViewModel,
        uiDelegate: State<ChatUi>,
    ) {
        val id = conversation.id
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
