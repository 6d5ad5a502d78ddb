package com.dradedex.agent.settings

import com.dradedex.agent.core.model.ModelRole

/** The models that fill the roles. */
data class RoleChoices(
    /** Config id of the main model. */
    val main: String? = null,
    /** Config id of the single backup model. */
    val mainBackup: String? = null,
    /** This role's own vision model; [RoleChoice.Off] (the default) keeps it off. */
    val vision: RoleChoice = RoleChoice.Off,
    /** A model for light work; [RoleChoice.SameAsMain] (the default) reuses [main]. */
    val light: RoleChoice = RoleChoice.SameAsMain,
    /** The reasoning effort a configuration is called with, keyed by role. */
    val reasoningEfforts: Map<ModelRole, String> = emptyMap(),
) {
    /** The main model and its single backup, main first. */
    val mainConfigs: List<String> get() = listOfNotNull(main, mainBackup).distinct()

    /** Every config id any role points at. */
    val referenced: Set<String>
        get() = ModelRole.entries.mapNotNull { resolve(it) }.plus(listOfNotNull(mainBackup)).toSet()

    /** What [role] is currently set to. The backup is not a filled role so it never appears here. */
    operator fun get(role: ModelRole): RoleChoice? = when (role) {
        // Main is always a chosen model here, never Off or SameAsMain; it is null until a main is
        // picked.
        ModelRole.Main -> main?.let { RoleChoice.Model(it) }
        ModelRole.Vision -> vision
        ModelRole.Light -> light
    }

    /** The single config id doing [role]'s job right now, or null when [role] is [RoleChoice.Off]
     * or [RoleChoice.SameAsMain] with no main chosen yet. */
    fun resolve(role: ModelRole): String? = when (val choice = get(role)) {
        is RoleChoice.Model -> choice.configId
        // Can still be null: reusing main with no main chosen resolves to nothing.
        RoleChoice.SameAsMain -> main
        else -> null
    }

    /**
     * Toggles [configId]'s membership among the Main roles, never beyond main plus its backup. With
     * no main yet it fills [main]; otherwise an id that is neither takes [mainBackup] (replacing
     * it when both are set); removing the backup leaves main; removing main promotes the backup,
     * and main stays when there is no backup to take its place.
     */
    fun toggleMain(configId: String): RoleChoices = when {
        // Toggling main off promotes the backup; with no backup the call is a no-op, so a set main
        // never empties this way.
        main == configId -> if (mainBackup != null) copy(main = mainBackup, mainBackup = null) else this
        mainBackup == configId -> copy(mainBackup = null)
        // A backup left behind without a main, as keepOnly can leave one, is dropped here.
        main == null -> copy(main = configId, mainBackup = null)
        // With or without a current backup, the new id takes the backup slot, so Main never holds
        // more than two ids.
        mainBackup == null -> copy(mainBackup = configId)
        else -> copy(mainBackup = configId)
    }

    /**
     * Points [role] at [choice], or returns null when the role refuses it: Main takes only a
     * [RoleChoice.Model], Light refuses [RoleChoice.Off]. Changing a role's choice drops its effort.
     */
    fun with(role: ModelRole, choice: RoleChoice): RoleChoices? {
        val next = when (role) {
            // If the id is already the backup, both slots hold it; mainConfigs' distinct() keeps
            // it listed once.
            ModelRole.Main -> (choice as? RoleChoice.Model)?.let { copy(main = it.configId) }
            ModelRole.Vision -> copy(vision = choice)
            ModelRole.Light -> if (choice == RoleChoice.Off) null else copy(light = choice)
        } ?: return null
        // Compares against this object's old choice: re-picking the same model keeps the effort,
        // while Light going from SameAsMain to Model("x") drops Light's effort.
        return if (get(role) == choice) next else next.copy(reasoningEfforts = reasoningEfforts - role)
    }

    /** [role]'s reasoning effort; a role reusing main takes main's effort, an Off role has none. */
    fun reasoningEffort(role: ModelRole): String? {
        val choice = get(role)
        return when {
            choice is RoleChoice.Model -> reasoningEfforts[role]
            // A role reusing main reads Main's effort; any effort stored under its own key is
            // ignored.
            choice == RoleChoice.SameAsMain && main != null -> reasoningEfforts[ModelRole.Main]
            else -> null
        }
    }

    /**
     * Drops references to configurations not in [valid]: a lapsed main or backup clears, a lapsed
     * vision turns off, a lapsed light falls back to main, and an effort stays only for a role whose
     * own model is still valid.
     */
    fun keepOnly(valid: Set<String>): RoleChoices {
        // Only a chosen model can lapse; Off and SameAsMain never count as gone.
        fun gone(choice: RoleChoice) = choice is RoleChoice.Model && choice.configId !in valid
        // Efforts are filtered by the old choices, so a role that is Off or reusing main loses its
        // effort too, having no own id to check.
        return RoleChoices(
            main = main?.takeIf { it in valid },
            mainBackup = mainBackup?.takeIf { it in valid },
            vision = if (gone(vision)) RoleChoice.Off else vision,
            light = if (gone(light)) RoleChoice.SameAsMain else light,
            reasoningEfforts = reasoningEfforts.filterKeys { (get(it) as? RoleChoice.Model)?.configId in valid },
        )
    }
}
