package kz.seltetia.android.feature.settings

import androidx.compose.runtime.MutableState
import io.ktor.http.HttpMethod
import kz.seltetia.android.AppViewModel
import kz.seltetia.android.BannerTone
import kz.seltetia.android.core.designsystem.Loadable
import kz.seltetia.android.core.network.ApiError
import kz.seltetia.android.core.network.MutationResponse
import kz.seltetia.android.core.network.PaymentMethodItem
import kz.seltetia.android.core.network.PaymentMethodsResponse
import kz.seltetia.android.core.network.SettingsResponse
import kz.seltetia.android.core.network.TenantPermissionsBody

// State accessors for the settings screen's settings, flag and payment-method values.
private fun readSettingsState(state: MutableState<Loadable<SettingsResponse>>): Loadable<SettingsResponse> = state.value
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readSavingFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setSavingFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readPaymentMethods(state: MutableState<List<PaymentMethodItem>?>): List<PaymentMethodItem>? = state.value

private suspend fun loadPaymentMethods(
    model: AppViewModel,
    paymentMethods: MutableState<List<PaymentMethodItem>?>,
) {
    // Non-owners never request payment methods, and their state is left unchanged.
    if (!model.isOwner) {
        return
    }
    try {
        val wire = model.api.sendText(
            HttpMethod.Get,
            "/settings/payment-methods",
            emptyMap(),
            null,
        )
        val response = model.api.json.decodeFromString(
            PaymentMethodsResponse.serializer(),
            wire,
        )
        setPaymentMethods(paymentMethods, response.items)
    } catch (error: Throwable) {
        // A missing endpoint means payment methods are unavailable; other errors are ignored.
        val apiError = error as? ApiError
        // Only a not-found error clears the list to null; any other failure keeps the previous
        // value.
        if (apiError?.isNotFound == true) {
            setPaymentMethods(paymentMethods, null)
        }
    }
}

private suspend fun load(
    model: AppViewModel,
    settings: MutableState<Loadable<SettingsResponse>>,
    paymentMethods: MutableState<List<PaymentMethodItem>?>,
) {
    // Cached settings are shown first so the screen has content while the network request runs;
    // Loading is set only when nothing is cached.
    model.cachedResponse<SettingsResponse>("settings")?.let { cached ->
        setSettingsState(settings, Loadable.Loaded(cached))
    }
    if (readSettingsState(settings).valueOrNull == null) {
        setSettingsState(settings, Loadable.Loading)
    }
    try {
        val wire = model.api.sendText(HttpMethod.Get, "/settings", emptyMap(), null)
        val response = model.api.json.decodeFromString(SettingsResponse.serializer(), wire)
        model.cacheResponse("settings", response)
        setSettingsState(settings, Loadable.Loaded(response))
        response.tenant.dayStart?.let { minutes ->
            model.dayStart = minutes.coerceIn(0, 1439)
        }
        // Payment methods are fetched only after settings succeed, so a settings failure skips
        // this request.
        loadPaymentMethods(model, paymentMethods)
    } catch (error: Throwable) {
        // A null or empty message from handle() means the error needs no display here, so the
        // function returns without touching the state.
        val message = model.handle(error)?.takeIf { it.isNotEmpty() } ?: return
        // With cached or earlier data still on screen, a failed refresh only raises a warning
        // banner instead of replacing the content with a failure state.
        if (readSettingsState(settings).valueOrNull == null) {
            setSettingsState(settings, Loadable.Failed(message))
        } else {
            model.show(message, BannerTone.WARNING)
        }
    }
}

private suspend fun savePermissions(
    model: AppViewModel,
    permissionsSaving: MutableState<Boolean>,
    settings: MutableState<Loadable<SettingsResponse>>,
    paymentMethods: MutableState<List<PaymentMethodItem>?>,
    routePermissionEnabled: Boolean,
    driverLocationTrackingEnabled: Boolean,
    mobileAppAccessEnabled: Boolean,
) {
    setSavingFlag(permissionsSaving, true)
    try {
        val api = model.api
        val body = TenantPermissionsBody(
            routePermissionEnabled,
            driverLocationTrackingEnabled,
            mobileAppAccessEnabled,
        )
        val wire = api.sendText(
            HttpMethod.Patch,
            "/settings/permissions",
            emptyMap(),
            api.json.encodeToString(TenantPermissionsBody.serializer(), body),
        )
        // Decoding the mutation response makes a malformed reply fail before the reload.
        api.json.decodeFromString(MutationResponse.serializer(), wire)
        // Reloading pulls the saved permissions back from the server instead of trusting local
        // values.
        load(
            model = model,
            settings = settings,
            paymentMethods = paymentMethods,
        )
    } catch (error: Throwable) {
        model.report(error)
    } finally {
        // Always cleared, so a failed save never leaves the saving flag stuck on.
        setSavingFlag(permissionsSaving, false)
    }
}
