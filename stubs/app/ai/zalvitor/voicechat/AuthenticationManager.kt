// Stand-in for the sign-in service, which is not rebuilt here. It signs nobody in: the bearer token
// comes from the setting voicechat.auth.token (a JVM system property).
package ai.zalvitor.voicechat

object AuthenticationManager {

    fun getUserAuthHeader(): String = "Bearer " + System.getProperty("voicechat.auth.token", "local-dev-token")
}
