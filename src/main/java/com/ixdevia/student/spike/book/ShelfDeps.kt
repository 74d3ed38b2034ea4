package com.ixdevia.student.spike.book

import android.content.Context
import com.ixdevia.student.spike.delivery.ContentHttp
import com.ixdevia.student.spike.delivery.ContentLibrary
import com.ixdevia.student.spike.delivery.CoverStore
import com.ixdevia.student.spike.delivery.PartSource
import com.ixdevia.student.spike.delivery.StudentContent
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.MyBook
import com.ixdevia.student.spike.learn.store.LearningGraph

/**
 * Shelf bağımlılıkları. Prod'da [forApp] uygulama singleton'larından kurar;
 * test'te saf aktarılabilir değerler verilir.
 */
class ShelfDeps(
    val library: ContentLibrary,
    val http: ContentHttp?,
    val source: PartSource? = http,
    /** Oyuncunun kitaplığı. Varsayılan: boş liste. */
    val myBooks: suspend () -> List<MyBook> = { emptyList() },
    /** Bir kitabı oyuncunun profiline kalıcı yazar. Varsayılan: no-op. */
    val saveMyBook: suspend (MyBook) -> Unit = {},
    /** İçerik değiştiğinde çağrılır. Varsayılan: no-op. */
    val contentChanged: suspend () -> Unit = {},
    /** Oyuncunun kâğıtları. Varsayılan: boş liste. */
    val papers: suspend () -> List<LoadedPaper>? = { emptyList() },
    /** Saat kaynağı (ms); test'te aktarılabilir. */
    val now: () -> Long = System::currentTimeMillis,
    /** Kapak deposu. null → kapaksız. */
    val covers: CoverStore? = null,
) {
    companion object {
        /** Prod bağlayıcı: bağımlılıkları uygulama singleton'larından kurar. */
        fun forApp(context: Context): ShelfDeps {
            // The application context is used so the singletons never hold on to an Activity or
            // other short-lived context.
            val app = context.applicationContext
            // Wrapped in a lambda so the repository is looked up on each call rather than when the
            // deps are built.
            val learning = { LearningGraph.repository(app) }
            val content = StudentContent.library(app)
            val http = StudentContent.http()
            // source is not passed, so it defaults to the same http instance. saveMyBook stamps
            // with System.currentTimeMillis directly, not with the now parameter.
            return ShelfDeps(
                library = content,
                http = http,
                // Önce son snapshot'taki profil; yoksa ProfileStore'dan güncel profil okunur.
                myBooks = {
                    val snap = learning().snapshot.value?.profile?.myBooks
                        ?: LearningGraph.profileStore(app).current().myBooks
                    snap
                },
                saveMyBook = { mine ->
                    learning().updateProfile { profile ->
                        ShelfRules
                            .withMyBook(profile, mine, System.currentTimeMillis())
                    }
                },
                // Learning repository içeriği yeniden yükler.
                contentChanged = { learning().reloadContent() },
                covers = CoverStore.get(app),
                // Snapshot yoksa null.
                papers = { learning().snapshot.value?.papers },
            )
        }
    }
}
