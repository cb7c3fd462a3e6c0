/*
 * Wraps the owner's g in a resumable step: g starts a fresh instance on the given completion, and
 * l hands itself to owner.g, returning its result or the suspension marker.
 */
package app.vpn

import app.vpn.g0_2

// Suspends on the owner's call and returns its result.
class DelegatingCoroutine(
    val owner: g0_2,
    completion: c2.d_2?
) : e2.g_2(1, completion), j2.l_2 {
    var state: Int = 0

    override fun g(value: Any?): Any? = DelegatingCoroutine(owner, value as c2.d_2).l(y1.g_2.a)

    override fun l(result: Any?): Any? {
        val label = state
        if (label != 0) {
            if (label == 1) {
                h3.l_2.v(result)
                return result
            }
            a3.a_2.l("call to 'resume' before 'invoke' with coroutine")
            return null
        }
        h3.l_2.v(result)
        // State is set to 1 before the call, so a resume after suspension returns the delivered
        // result.
        state = 1
        val outcome = owner.g(this)
        val suspended = d2.a_2.COROUTINE_SUSPENDED
        if (outcome === suspended) {
            return suspended
        }
        return outcome
    }
}
