package com.fennoria

import android.app.Application
import android.content.Context
import android.os.Build
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import androidx.work.Configuration
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.auth_api.di.AuthInstanceProvider
import com.fennoria.di.appModule
import com.fennoria.domain.LocaleConfig
import com.fennoria.icon_api.di.IconInstanceProvider
import com.fennoria.icon_api.di.IconProvider
import com.fennoria.icon_impl.di.IconProviderImpl
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_core.AppBaseInterface
import com.fennoria.shared_core.MainActivityProvider
import com.fennoria.shared_core.MainOkHttpClientProvider
import com.fennoria.shared_core.MyTrafficStats
import jp.quasatro.util.MyContext
import jp.quasatro.util.MyLogger
import okhttp3.OkHttpClient
import org.koin.android.ext.android.get
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

/**
 * The program's process: sets up the context holder, Koin and the app settings before any screen
 * starts, and hands out what shared code reaches through the application context.
 */
class FennoRiaApplication : Application(), AuthInstanceProvider, MainActivityProvider, MainOkHttpClientProvider,
    IconInstanceProvider, AppBaseInterface, ImageLoaderFactory, Configuration.Provider {

    private val logger = MyLogger("")

    // One client (one connection pool) for the whole program, Coil's loaders included.
    override val provideOkHttpClient: OkHttpClient by lazy { OkHttpClient() }

    // plays animated images (GIF, animated WebP/HEIF) with coil-gif's decoders
    override val imageLoaderForAnimation: ImageLoader by lazy {
        ImageLoader.Builder(this).okHttpClient(provideOkHttpClient).componentRegistry {
            add(if (Build.VERSION.SDK_INT >= 28) ImageDecoderDecoder(this@FennoRiaApplication) else GifDecoder())
        }.build()
    }

    override val myTrafficStats = MyTrafficStats()

    override val provideIconProvider: IconProvider = IconProviderImpl()

    override val activityProvider: ActivityProvider
        get() = get()

    override fun getFlavorConstants(): FlavorConstants = get()

    override fun onCreate() {
        super.onCreate()
        MyContext.setContext(this)
        startKoin {
            androidContext(this@FennoRiaApplication)
            modules(appModule)
        }
        // the system's locale, before the settings' locale replaces it
        LocaleConfig.saveDefaultLocale()
        // settings, locale, font sizes, label colours, fonts and the current theme
        get<SharedUtilProvider>().setupApplicationConfig(this, logger)
    }

    /**
     * Called only in emulated processes (the test host), where one process runs many starts.
     */
    override fun onTerminate() {
        stopKoin()
        super.onTerminate()
    }

    override fun startOAuthWithExternalBrowser(context: Context, forDM: Boolean) {
        context.startActivity(activityProvider.createOAuthActivityIntent(context, forDM, getFlavorConstants().twitterCallbackUrl))
    }

    // Coil's app-wide loader (Coil.imageLoader).
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this).okHttpClient(provideOkHttpClient).build()

    // WorkManager starts on its first use with this configuration.
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
