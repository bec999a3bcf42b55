/*
 * Brings each account's saved tab deck up to date when the app's version code differs from the
 * recorded revision. migrate loads every account's deck and runs migrateByRevision and then
 * migrateForOldPaneType. It saves the deck and notifies the backup manager only when either
 * reports a change. It then records the current version code, so the pass is skipped until the
 * version changes again.
 */
package com.fennoria.main_usecase_impl.usecase

import android.content.Context
import com.fennoria.auth_api.AccountRepository
import com.fennoria.core.DeckFactory
import com.fennoria.core.PaneInfoImpl
import com.fennoria.domain.Deck
import com.fennoria.domain.PaneType
import com.fennoria.main_usecase_api.EditionDetector
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger
import jp.quasatro.util.VersionInfo
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class MigratePaneInfoUseCase(
    private val logger: MyLogger
) : KoinComponent {
    private val accountRepository: AccountRepository by inject()
    private val editionDetector: EditionDetector by inject()
    /**
     * Read once, when migrate first logs it, then reused for every account.
     */
    private val editionType by lazy { editionDetector.editionType }

    private fun migrateByRevision(baseRevision: Int, deck: Deck): Boolean {
        // Integer division drops the last digit of the stored revision. For example, 99895 gives
        // 9989, which is below 9990, so the list tab check runs, and an unrecorded revision of 0
        // enables every check below.
        val fixedRevision = baseRevision / 10
        logger.dd("baseRevision[$fixedRevision]")

        // Set whenever a pane is added; migrate saves the deck only when this or
        // migrateForOldPaneType returns true.
        var changed = false

        //  リストタブの追加
        if (fixedRevision < 9990) {
            if (editionType.isぞーぺん()) {
                // Each check first looks for an existing pane of that type, so rerunning adds no
                // duplicates.
                val has = deck.value.any { it.type == PaneType.MST_LISTS }
                if (!has) {
                    logger.ii("リスト一覧タブがないので追加する")
                    deck.add(PaneInfoImpl(PaneType.MST_LISTS))
                    changed = true
                }
            }
        }

        //  検索タブの追加
        if (fixedRevision < 10050) {
            // ぞーぺんのみ
            if (editionType.isぞーぺん()) {
                // 検索タブがなければ追加
                val has = deck.value.any { it.type == PaneType.MST_SEARCH }
                if (!has) {
                    logger.ii("検索タブがないので追加する")
                    deck.add(PaneInfoImpl(PaneType.MST_SEARCH))
                    changed = true
                }
            }
        }

        //  ブックマークタブの追加（ぞーぺん）
        if (fixedRevision < 10240) {
            // ぞーぺんのみ
            if (editionType.isぞーぺん()) {
                // ブックマークタブがなければ追加
                val has = deck.value.any { it.type == PaneType.MST_BOOKMARK }
                if (!has) {
                    logger.ii("ブックマークタブがないので追加する")

                    val index = deck.value.indexOfFirst { it.type == PaneType.MST_FAVORITE }
                    // With the favorite pane at index 2, the bookmark is inserted at 2 and
                    // favorite moves to 3.
                    if (index >= 0) {
                        //  いいねタブより前に追加
                        deck.value.add(index, PaneInfoImpl(PaneType.MST_BOOKMARK))
                    } else {
                        //  いいねタブがなければ末尾に追加
                        deck.add(PaneInfoImpl(PaneType.MST_BOOKMARK))
                    }
                    changed = true
                }
            }
        }

        return changed
    }

    private fun migrateForOldPaneType(deck: Deck): Boolean {
        var changed = false
        for (i in 0 until deck.getSize()) {
            val pane = deck.value[i]
            // Every type falls to the else branch, so the deck is left unchanged and false is
            // returned.
            when (pane.type) {
                else -> {
                    // 対象なし
                }
            }
        }
        return changed
    }

    fun migrate(context: Context) {
        val info = VersionInfo.getVersionInfo(context)
        // Missing version info yields 0.
        @Suppress("DEPRECATION") val versionCode = info?.code ?: 0

        // Defaults to 0 when no revision was ever saved.
        val baseRevision = TPConfig.getLastRevision(0)
        logger.dd("start: 記録リビジョン[$baseRevision], 現在のリビジョン[$versionCode], editionType[${editionType}]")
        // Equal revisions skip everything. Otherwise the new revision is saved after all accounts
        // are processed, even if no deck changed, so each version change triggers one pass.
        if (baseRevision != versionCode) {

            val accounts = accountRepository.getAccounts()
            logger.dd("accounts: ${accounts.size}")
            for (account in accounts) {
                val accountIdWIN = account.accountIdWIN
                val deck = DeckFactory(logger).load(accountIdWIN)

                //  Deckが空なら何もしない
                if (deck.isEmpty()) continue

                val originalSize = deck.getSize()

                logger.dd("[@" + account.screenName + "(" + accountIdWIN + ")] 記録リビジョン[$baseRevision], 現在のリビジョン[$versionCode], n[$originalSize]")
                val changedByRevision = migrateByRevision(baseRevision, deck)
                val changedForOldPaneType = migrateForOldPaneType(deck)
                // Unchanged decks are not rewritten and do not trigger the backup notice.
                if (changedByRevision || changedForOldPaneType) {
                    logger.ii("[@" + account.screenName + "(" + accountIdWIN + ")] タブ保存: 記録リビジョン[$baseRevision], 現在のリビジョン[$versionCode], n[${originalSize}->${deck.getSize()}]")
                    deck.save(accountIdWIN)

                    //  バックアップマネージャー更新
                    TPConfig.setDataChangedBackupManager(context)
                }
            }

            //  現在のリビジョンを保存
            TPConfig.saveLastRevision(versionCode)
        }
    }
}
