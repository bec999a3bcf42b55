package com.fennoria.di

import com.fennoria.auth_api.AccountProvider
import com.fennoria.auth_api.AccountRepository
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.auth_api.TwitterInstanceProvider
import com.fennoria.auth_impl.AccountProviderImpl
import com.fennoria.auth_impl.AccountRepositoryImpl
import com.fennoria.auth_impl.TwitterInstanceProviderImpl
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.config_api.ConfigProvider
import com.fennoria.db_api.DatabaseRepository
import com.fennoria.db_api.EventLogDataStore
import com.fennoria.db_api.MessageDataStore
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.UserInfoDataStore
import com.fennoria.db_impl.DatabaseRepositoryImpl
import com.fennoria.db_impl.EventLogDataStoreImpl
import com.fennoria.db_impl.MessageDataStoreImpl
import com.fennoria.db_impl.RawDataRepositoryImpl
import com.fennoria.db_impl.TabDataStoreImpl
import com.fennoria.db_impl.UserInfoDataStoreImpl
import com.fennoria.main.FennoRiaAdDelegate
import com.fennoria.main.util.EditionDetectorImpl
import com.fennoria.main_kindle.FennoRiaAdDelegateKindleFreeImpl
import com.fennoria.main_kindle.FirebaseAnalyticsInstanceProviderKindleFreeImpl
import com.fennoria.main_kindle.FlavorConstantsKindleFreeImpl
import com.fennoria.main_kindle.SubscriptionGuideDelegateKindleFreeImpl
import com.fennoria.main_usecase_api.EditionDetector
import com.fennoria.main_usecase_api.MainUseCaseProvider
import com.fennoria.main_usecase_api.TweetComplementaryDataFetcher
import com.fennoria.main_usecase_impl.MainUseCaseProviderImpl
import com.fennoria.main_usecase_impl.TweetComplementaryDataFetcherImpl
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcher
import com.fennoria.mediaurldispatcher_impl.MediaUrlDispatcherImpl
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_api.BillingDelegate
import com.fennoria.shared_api.FragmentProvider
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.SubscriptionGuideDelegate
import com.fennoria.shared_core.EventBus
import com.fennoria.shared_impl.SharedUtilProviderImpl
import com.fennoria.timeline_fragment_api.CreateFragmentByPaneTypeUseCase
import com.fennoria.timeline_fragment_impl.usecase.CreateFragmentByPaneTypeUseCaseImpl
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.emoji_impl.EmojiHelperImpl
import com.fennoria.emoji_impl.CustomEmojiPickerProviderImpl
import com.fennoria.shared_api.CustomEmojiPickerProvider
import com.fennoria.timeline_renderer_impl.TimelineAdapterProviderImpl
import jp.quasatro.util.MyLogger
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.dsl.module

/**
 * The logger that callers pass with parametersOf(logger); a blank one when none is passed.
 */
private fun ParametersHolder.logger() = getOrNull<MyLogger>() ?: MyLogger("")

/**
 * Every interface the program injects, bound to this edition's implementation. The data stores
 * are made per caller, with the caller's logger.
 */
val appModule = module {
    single<FlavorConstants> { FlavorConstantsKindleFreeImpl() }
    single<EditionDetector> { EditionDetectorImpl() }
    single<AccountProvider> { AccountProviderImpl(androidContext()) }
    single<AccountRepository> { AccountRepositoryImpl(androidContext()) }
    single<TwitterInstanceProvider> { TwitterInstanceProviderImpl() }
    single<ActivityProvider> { ActivityProviderImpl() }
    single<SharedUtilProvider> { SharedUtilProviderImpl() }
    single { EventBus() }
    single<FirebaseAnalyticsCompat> { FirebaseAnalyticsInstanceProviderKindleFreeImpl().getInstance(androidContext()) }
    // one per main screen: it keeps that screen's logger and ad area
    factory<FennoRiaAdDelegate> { FennoRiaAdDelegateKindleFreeImpl() }

    factory<RawDataRepository> { RawDataRepositoryImpl(androidContext(), it.logger()) }
    factory<TabDataStore> { TabDataStoreImpl(androidContext(), it.logger()) }
    factory<UserInfoDataStore> { UserInfoDataStoreImpl(androidContext(), it.logger()) }
    factory<MessageDataStore> { MessageDataStoreImpl(androidContext(), it.logger()) }
    factory<EventLogDataStore> { EventLogDataStoreImpl(androidContext(), it.logger()) }
    factory<DatabaseRepository> { DatabaseRepositoryImpl(androidContext(), it.logger()) }

    // the main screen's pager makes each tab's page from its PaneInfo
    single<FragmentProvider> { FragmentProviderImpl() }
    single<CreateFragmentByPaneTypeUseCase> { CreateFragmentByPaneTypeUseCaseImpl() }

    // the rows of every timeline list
    single<TimelineAdapterProvider> { TimelineAdapterProviderImpl() }
    // one queue of tweet ids for all pages, whose counts, polls and media a v2 lookup adds
    single<TweetComplementaryDataFetcher> { TweetComplementaryDataFetcherImpl(get(), get()) }
    single<EmojiHelper> { EmojiHelperImpl() }
    single<CustomEmojiPickerProvider> { CustomEmojiPickerProviderImpl() }
    // the use cases that the main screen's menus and pages start
    single<MainUseCaseProvider> { MainUseCaseProviderImpl() }
    // what each page's links and media are, with that page's logger
    factory<MediaUrlDispatcher> { MediaUrlDispatcherImpl(it.logger()) }
    // the settings screens' dialogs and the settings export/import, named as the other screens not
    // in every build are
    single<ConfigProvider> { Class.forName("com.fennoria.config_impl.di.ConfigProviderImpl").getDeclaredConstructor().newInstance() as ConfigProvider }
    // billing is not in this build: a stand-in that answers unpaid
    single<BillingDelegate> { object : BillingDelegate { override val subscribedMonthlyPack = false } }
    single<SubscriptionGuideDelegate> { SubscriptionGuideDelegateKindleFreeImpl() }
}
