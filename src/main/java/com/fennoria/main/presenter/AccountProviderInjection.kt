/*
 * Resolves an AccountProvider from Koin each time it is invoked, from the component's own scope
 * when it is a KoinScopeComponent and from the root scope otherwise.
 */
package com.fennoria.main.presenter

import com.fennoria.auth_api.AccountProvider
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class AccountProviderInjection(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> AccountProvider {
    /**
     * The opt-in is needed because scopeRegistry is marked as internal Koin API.
     */
    @OptIn(KoinInternalApi::class)
    override fun invoke(): AccountProvider {
        // KoinScopeComponent ならそのスコープから、それ以外はルートスコープから取得する
        return (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
            .get(AccountProvider::class, qualifier, parameters)
    }
}
