package ai.zalvitor.voicechat

/**
 * Holds the tenant the app works for. Null until the start sets it.
 */
object TenantManager {
    @Volatile
    var currentTenantId: String? = null
}
