/*
 * Loads remote images into views using a three-thread pool and an in-memory cache keyed by full
 * URL. The placeholder shows at once, and a cached bitmap is applied synchronously. The view's tag
 * records the URL it was last bound to (none for no photo), so a finished download is applied only
 * if the view still waits for that URL.
 */
package online.evrania.tetekelly

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

object ImageLoader {
    private val pool = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())
    private val cache = ConcurrentHashMap<String, Bitmap>()

    fun load(iv: ImageView, rel: String?, fallback: Int) {
        if (fallback != 0) iv.setImageResource(fallback) else iv.setImageDrawable(null)
        val url = Api.mediaUrl(rel).also { iv.tag = it } ?: return
        cache[url]?.let { iv.setImageBitmap(it); return }
        pool.execute {
            try {
                val c = URL(url).openConnection().apply {
                    connectTimeout = 15000; readTimeout = 20000
                }
                c.inputStream.use { input ->
                    val bmp = BitmapFactory.decodeStream(input) ?: return@execute
                    cache[url] = bmp
                    // Only apply if the view has not been rebound to another URL meanwhile.
                    main.post { if (iv.tag == url) iv.setImageBitmap(bmp) }
                }
            } catch (e: Exception) { }
        }
    }
}
