/*
 * Labels each call with its source and maps that source to a fixed OriginPolicy of permissions and
 * behaviour. The four variants that carry a step are data classes, while FastPath and Replay are
 * singletons whose step is always 0. Each variant's policy getter returns one of six private
 * policies held in the companion, so all instances of a kind share the same policy object. Callers
 * read policy to decide which rules apply and can report step when one trips.
 */
package com.dradedex.agent.core.action

/**
 * Where a call came from — and the complete statement of what that origin is allowed to do.
 * The [step] number rides along so whichever rule trips can say WHICH step did it.
 */
sealed interface Origin {
    /**
     * The step number reported when a rule trips; it is 0 for FastPath and Replay.
     */
    val step: Int
    
    /**
     * This is not a constructor parameter, so data-class equality and hashCode use only step:
     * Model(3) equals Model(3), and the policy plays no part in the comparison.
     */
    val policy: OriginPolicy

    data class Model(
        override val step: Int
    ) : Origin {
        override val policy: OriginPolicy
            get() = MODEL 
    }

    /** A registered MCP server's tool. */
    data class McpTool(
        override val step: Int
    ) : Origin {
        override val policy: OriginPolicy
            get() = MCP_TOOL 
    }

    data class Script(
        override val step: Int
    ) : Origin {
        override val policy: OriginPolicy
            get() = SCRIPT 
    }

    data class Batch(
        override val step: Int
    ) : Origin {
        override val policy: OriginPolicy
            get() = BATCH 
    }

    /** The fast-path route; it carries no step number. */
    data object FastPath : Origin {
        /**
         * Fixed at 0, so a rule tripped from this origin cannot point to a real step.
         */
        override val step: Int = 0
        override val policy: OriginPolicy
            get() = FAST_PATH 
    }

    /** A macro playing itself back; it carries no step number. */
    data object Replay : Origin {
        override val step: Int = 0
        override val policy: OriginPolicy
            get() = REPLAY 
    }

    /**
     * REPLAY is the only policy that holds before every action, and it neither observes nor
     * records macros.
     */
    companion object {
        // One shared policy per origin kind.
        private val REPLAY = OriginPolicy(
            label = "replay",
            canOpenForeignApps = false,
            canObserve = false,
            immediateFrame = true,
            distrustsTheTree = true,
            holdsBeforeEveryAction = true,
            runsExplorationRace = false,
            scriptTimeoutMs = null,
            frames = Frames.None,
            entitledToRestore = true,
            canRecordMacro = false,
            refusalStyle = RefusalStyle.Code,
        )

        /**
         * Per-action cap in milliseconds; SCRIPT is the only policy with a non-null
         * scriptTimeoutMs, and it is set to this value.
         */
        const val SCRIPT_ACTION_CAP_MS = 40_000L

        /**
         * The only policy that runs the exploration race, and the only one that refuses in Script
         * style.
         */
        private val SCRIPT = OriginPolicy(
            label = "script",
            canOpenForeignApps = false,
            canObserve = true,
            immediateFrame = true,
            distrustsTheTree = false,
            holdsBeforeEveryAction = false,
            runsExplorationRace = true,
            scriptTimeoutMs = SCRIPT_ACTION_CAP_MS,
            frames = Frames.WhenChanged,
            entitledToRestore = false,
            canRecordMacro = false,
            refusalStyle = RefusalStyle.Script,
        )

        /**
         * Like SCRIPT, it observes and uses WhenChanged frames, but it has no timeout and no race,
         * and it is entitled to restore.
         */
        private val BATCH = OriginPolicy(
            label = "batch",
            canOpenForeignApps = false,
            canObserve = true,
            immediateFrame = true,
            distrustsTheTree = false,
            holdsBeforeEveryAction = false,
            runsExplorationRace = false,
            scriptTimeoutMs = null,
            frames = Frames.WhenChanged,
            entitledToRestore = true,
            canRecordMacro = false,
            refusalStyle = RefusalStyle.Code,
        )
        /**
         * Distrusts the tree like REPLAY, yet it may observe and record macros, and it uses no
         * frames.
         */
        private val MCP_TOOL = OriginPolicy(
            label = "mcp_tool",
            canOpenForeignApps = false,
            canObserve = true,
            immediateFrame = true,
            distrustsTheTree = true,
            holdsBeforeEveryAction = false,
            runsExplorationRace = false,
            scriptTimeoutMs = null,
            frames = Frames.None,
            entitledToRestore = false,
            canRecordMacro = true,
            refusalStyle = RefusalStyle.Code,
        )
        /**
         * Every flag is off except immediateFrame, with no frames and Code-style refusals.
         */
        private val FAST_PATH = OriginPolicy(
            label = "fast_path",
            canOpenForeignApps = false,
            canObserve = false,
            immediateFrame = true,
            distrustsTheTree = false,
            holdsBeforeEveryAction = false,
            runsExplorationRace = false,
            scriptTimeoutMs = null,
            frames = Frames.None,
            entitledToRestore = false,
            canRecordMacro = false,
            refusalStyle = RefusalStyle.Code,
        )

        /**
         * The only policy allowed to open foreign apps and the only one without an immediate
         * frame; it uses Caller frames.
         */
        private val MODEL = OriginPolicy(
            label = "model",
            canOpenForeignApps = true,
            canObserve = false,
            immediateFrame = false,
            distrustsTheTree = false,
            holdsBeforeEveryAction = false,
            runsExplorationRace = false,
            scriptTimeoutMs = null,
            frames = Frames.Caller,
            entitledToRestore = true,
            canRecordMacro = true,
            refusalStyle = RefusalStyle.Model,
        )
    }
}
