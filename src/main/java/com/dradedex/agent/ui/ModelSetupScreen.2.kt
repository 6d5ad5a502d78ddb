package com.dradedex.agent.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dradedex.agent.core.model.ModelRole
import com.dradedex.agent.settings.Provider

// State readers and writers and the callbacks that the setup UI wires to the view model.

// Which role the picker dialog is editing.
private fun pickingRoleOf(pickingRole: MutableState<ModelRole?>): ModelRole? = pickingRole.value

private fun openProviderIdOf(openProviderId: MutableState<String?>): String? = openProviderId.value

private fun isConfirmingRemove(confirmingRemove: MutableState<Boolean>): Boolean = confirmingRemove.value

private fun setConfirmingRemove(confirmingRemove: MutableState<Boolean>, value: Boolean) {
    confirmingRemove.value = value
}

private fun signInPageOf(signInPage: MutableState<SignInKind?>): SignInKind? = signInPage.value

private fun refreshProvider(viewModel: ModelSetupViewModel, provider: Provider) {
    viewModel.refresh(provider.id)
}

private fun changeProviderKey(viewModel: ModelSetupViewModel, provider: Provider, key: String) {
    viewModel.changeKey(provider.id, key)
}

// Forget the provider, then close its page and the remove confirmation.
private fun removeProvider(
    viewModel: ModelSetupViewModel,
    provider: Provider,
    openProviderId: MutableState<String?>,
    confirmingRemove: MutableState<Boolean>,
) {
    viewModel.removeProvider(provider.id)
    // The provider is removed before its page id is cleared, and the page is closed even though
    // the provider is gone.
    openProviderId.value = null
    setConfirmingRemove(confirmingRemove, false)
}

private fun pickProviderModel(viewModel: ModelSetupViewModel, provider: Provider, role: ModelRole, model: String) {
    viewModel.pick(role, provider.id, model)
}

private fun setProviderModelVision(viewModel: ModelSetupViewModel, provider: Provider, model: String, vision: Boolean) {
    viewModel.setModelVision(provider.id, model, vision)
}

private fun retestProvider(viewModel: ModelSetupViewModel, provider: Provider) {
    viewModel.retest(provider.id)
}

// Account kinds open their sign-in page; no kind means the ChatGPT sign-in.
private fun signIn(kind: SignInKind?, viewModel: ModelSetupViewModel, signInPage: MutableState<SignInKind?>) {
    if (kind != null) {
        signInPage.value = kind
    } else {
        viewModel.signInWithChatGpt()
    }
}

private fun signOut(kind: SignInKind?, viewModel: ModelSetupViewModel, provider: Provider) {
    if (kind != null) {
        viewModel.signOutAccount(provider.id)
    } else {
        viewModel.signOutChatGpt(provider.id)
    }
}

// Opens the account page of the sign-in kind; no kind means ChatGPT usage.
private fun openAccountPage(context: Context, kind: SignInKind?) {
    openInBrowser(
        context,
        when (kind) {
            SignInKind.Xai -> "https://accounts.x.ai"
            SignInKind.OpenRouter -> "https://openrouter.ai/settings/keys"
            else -> "https://chatgpt.com/settings/usage"
        },
    )
}

private fun useProviderAsMain(viewModel: ModelSetupViewModel, provider: Provider) {
    viewModel.useAsMain(provider.id)
}

// The main role's picker stays open after a pick; other roles close it.
private fun pickForRole(
    role: ModelRole,
    viewModel: ModelSetupViewModel,
    ui: State<ModelSetupUi>,
    pickingRole: MutableState<ModelRole?>,
    pid: String,
    model: String,
) {
    // When a probe is needed, the picker is closed from the pickManual callback, so it stays open
    // until that pick reports back; otherwise it closes right after pick.
    if (ui.value.probeBeforePick(role, pid)) {
        viewModel.pickManual(role, pid, model) {
            if (role != ModelRole.Main) {
                pickingRole.value = null
            }
        }
    } else {
        viewModel.pick(role, pid, model)
        if (role != ModelRole.Main) {
            pickingRole.value = null
        }
    }
}

private fun pickManualForRole(
    viewModel: ModelSetupViewModel,
    role: ModelRole,
    pickingRole: MutableState<ModelRole?>,
    pid: String,
    model: String,
) {
    // Unlike pickForRole, this closes the picker for every role, Main included, once the manual
    // pick calls back.
    viewModel.pickManual(role, pid, model) {
        pickingRole.value = null
    }
}

// Leaves the sign-in page for the API-key form, pre-set to the kind's key flavor when it has one.
private fun openKeyForm(
    viewModel: ModelSetupViewModel,
    signInPage: MutableState<SignInKind?>,
    openProviderId: MutableState<String?>,
    pickingRole: MutableState<ModelRole?>,
    kind: SignInKind,
) {
    // Every other page and the picker are cleared first, so the form is the only thing left open.
    signInPage.value = null
    openProviderId.value = null
    pickingRole.value = null
    viewModel.openForm()
    val keyPreset = kind.keyPreset
    // Kinds without a key preset leave the form on whichever preset it opens with.
    if (keyPreset != null) {
        viewModel.selectPreset(keyPreset)
    }
}

// Closes the sign-in page; a failure is only dismissed once no sign-in is running.
private fun closeSignInPage(
    viewModel: ModelSetupViewModel,
    signInPage: MutableState<SignInKind?>,
    ui: State<ModelSetupUi>,
) {
    signInPage.value = null
    // The running flag is read once, at the moment of closing; a failure left by a sign-in still
    // in progress stays.
    if (!ui.value.accountSignIn.running) {
        viewModel.dismissAccountFailure()
    }
}
