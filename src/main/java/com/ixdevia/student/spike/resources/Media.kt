/*
 * Lazily creates a single MediaStore under filesDir/media, and a test instance takes precedence
 * when one is set.
 */
package com.ixdevia.student.spike.resources

import android.content.Context
import com.ixdevia.student.spike.app.ContentProtection
import java.io.File

object Media{internal const val DIR="media";@Volatile private var store:MediaStore?=null;@Volatile private var test:MediaStore?=null
    /** 懒挂载单例 MediaStore（filesDir/media），测试实例优先。 */
    fun attach(context:Context):MediaStore = test ?: store ?: synchronized(this) {
        // Checking store again inside the lock keeps two threads that both saw null from creating
        // two stores.
        store ?: MediaStore(File(context.applicationContext.filesDir,DIR),ContentProtection.files(context)).also{store=it}
    }
    /** 已挂载的实例，未挂载时返回 null。 */
    fun peek():MediaStore? = test ?: store
    fun overrideForTest(dir:File){}
}
