/*
 * Downloads a PDF named by the launching intent into an app-specific "pdf_files" folder and then
 * shows its pages. onCreate reads the URL and file name and prepares the folder, asking for
 * storage permissions if it cannot be created. downloadPdfFromInternet then fetches the file with
 * PRDownloader, and on completion showPdfFromFile picks a viewer. On Lollipop and later, pages are
 * rendered with PdfRenderer through PDFAdapter into a ViewPager2 that shows a sliver of each
 * neighbour. On older versions the PDFView library shows the file, and onDestroy closes the
 * descriptor and renderer kept in fields.
 */
package com.garvitro.views

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.garvitro.R
import com.garvitro.utils.Constants
import com.garvitro.utils.PdfBitmapPool
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.github.barteksc.pdfviewer.PDFView
import java.io.File
import java.io.InputStream

class Alpha14ViewDocumentActivity : AppCompatActivity() {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, so this
     * activity's storage request is told apart from others.
     */
    private val REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 1001
    private var sharedPreferences: SharedPreferences? = null
    /**
     * Set by initPdfViewer and closed in onDestroy. It stays null on the PDFView path or when
     * opening fails, which is why onDestroy uses ?. calls.
     */
    private var parcelFileDescriptor: ParcelFileDescriptor? = null
    private var pdfAdapter: PDFAdapter? = null
    private lateinit var pageViewPager: ViewPager2
    lateinit var progressBar: ProgressBar
    private lateinit var showPdfPdfViewWV : PDFView
    private var screenWidth = 0
    private var screenHeight = 0
    private var pdf_url : String? = null
    private var file_name : String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_p_d_f)
        pageViewPager = findViewById(R.id.pageViewPager)
        progressBar = findViewById(R.id.progressBar)
        sharedPreferences = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.decorView.systemUiVisibility  =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.statusBarColor = Color.TRANSPARENT
            // With children and padding left unclipped and up to three pages kept on each side of
            // the current one, neighbouring pages stay laid out and can draw into the padding.
            pageViewPager.apply {
                clipToPadding = false
                clipChildren = false
                offscreenPageLimit = 3
            }
        }

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        screenHeight = displayMetrics.heightPixels
        screenWidth = displayMetrics.widthPixels

        pdf_url =  intent.getStringExtra("pdf_url")
        file_name =  intent.getStringExtra("file_name")
        // Without a URL there is nothing to download, so the screen closes before PRDownloader is
        // set up.
        if (pdf_url.isNullOrEmpty()) {
            finish()
            return
        }
        if (file_name.isNullOrEmpty()) {
            // The substring starts at the last slash, so it keeps that slash: a URL ending in
            // "/docs/report" gives "/report", and downloadPdfFromInternet later appends ".pdf".
            file_name = pdf_url!!.substring(pdf_url!!.lastIndexOf("/"))
        }


        // Must run before PRDownloader.download is called in downloadPdfFromInternet.
        PRDownloader.initialize(applicationContext)

        showPdfPdfViewWV = findViewById(R.id.showPdfPdfViewWV)

        // The same path expression is rebuilt in onRequestPermissionsResult and
        // downloadPdfFromInternet. All three must match, or the download goes to one folder while
        // another is checked.
        val pdfFileDirPath:String = getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath.toString() + File.separator + "pdf_files"

        val pdfFileDir = File(pdfFileDirPath)
        // Ask for storage permissions only when the download directory can't be created
        if (!pdfFileDir.exists() && !pdfFileDir.mkdirs()) {
            checkPermission()
        }else{
            progressBar.visibility = View.VISIBLE
            downloadPdfFromInternet()
        }
    }
    private fun checkPermission() {

        // A request is made when either permission is missing. If both are already granted, no
        // request is sent and onRequestPermissionsResult is not reached from here.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this@Alpha14ViewDocumentActivity, arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ),
                REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS
            )
        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        if (requestCode == REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS) {
            // Only the first result, READ_EXTERNAL_STORAGE, is checked. A denial or an empty
            // result closes the screen. If the folder still cannot be made after a grant, nothing
            // starts and the screen stays open.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val pdfFileDirPath:String = getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath.toString() + File.separator + "pdf_files"

                val pdfFileDir = File(pdfFileDirPath)
                if (pdfFileDir.exists() || pdfFileDir.mkdirs()) {
                    progressBar.visibility = View.VISIBLE
                    downloadPdfFromInternet()
                }
            }else{
                finish()
            }

        } else {
            // Other request codes go to the superclass unchanged.
            super.onRequestPermissionsResult(
                requestCode, permissions, grantResults
            )
        }
    }

    private fun downloadPdfFromInternet() {

        val pdfFileDirPath:String = getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath.toString() + File.separator + "pdf_files"
        // Example: a file_name of "/report" becomes "/report.pdf", which is then placed inside
        // pdfFileDirPath.
        val fileNameWithFormat = file_name+".pdf"
        // The !! holds because onCreate finishes before reaching here when pdf_url is null or
        // empty.
        PRDownloader.download(pdf_url!!, pdfFileDirPath, fileNameWithFormat)
            .build()
            .start(object : OnDownloadListener {
                override fun onDownloadComplete() {
                    // A screen left while the download ran shows nothing: onDestroy has already
                    // run, so nothing would close a descriptor or renderer opened now.
                    if (isDestroyed) return
                    // Rebuilt from the same folder and name given to download, so it points at the
                    // file just written.
                    val pdfFile = File(pdfFileDirPath, fileNameWithFormat)
                    progressBar.visibility = View.GONE
                    showPdfFromFile(pdfFile)

                }

                override fun onError(error: com.downloader.Error) {
                    // The progress bar stays visible and the screen stays open after this toast.
                    Toast.makeText(this@Alpha14ViewDocumentActivity,"Error in getting file from internet!",Toast.LENGTH_LONG).show()
                }

            })
    }

    internal fun showPdfFromFile(file: File) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val pageMarginPx: Int =
                resources.getDimensionPixelOffset(R.dimen.pageMargin)
            val offsetPx: Int =
                resources.getDimensionPixelOffset(R.dimen.offset)
            pageViewPager.setPageTransformer(
                ViewPager2.PageTransformer { page: View, position: Float ->
                    val viewPager =
                        page.parent.parent as ViewPager2
                    // Each page is pulled toward the centre by its position times the offset. With
                    // offsetPx 20 and pageMarginPx 10 the factor is -50, so the next page
                    // (position 1) moves 50 px back, the previous one (position -1) moves 50 px
                    // forward, and the current page does not move.
                    val offset = position * -(2 * offsetPx + pageMarginPx)
                    if (viewPager.orientation == ViewPager2.ORIENTATION_HORIZONTAL) {
                        if (ViewCompat.getLayoutDirection(viewPager)
                            == ViewCompat.LAYOUT_DIRECTION_RTL
                        ) {
                            // In right-to-left layouts the shift is mirrored so that it still
                            // points toward the centre page.
                            page.translationX = -offset
                        } else {
                            page.translationX = offset
                        }
                    } else {
                        page.translationY = offset
                    }
                })
            initPdfViewer(file)
        } else {
            // PdfRenderer needs Lollipop, so older devices use PDFView, which starts at page 0
            // with vertical swiping and a toast for each page that fails.
            pageViewPager.visibility = View.GONE
            showPdfPdfViewWV.visibility = View.VISIBLE

            showPdfPdfViewWV.fromFile(file)
                .password(null)
                .defaultPage(0)
                .enableSwipe(true)
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .onPageError { page, t ->
                    Toast.makeText(this@Alpha14ViewDocumentActivity,
                        "Error at page: $page",
                        Toast.LENGTH_LONG).show()
                }
                .load()
        }
    }

    fun initPdfViewer(pdfFile: File){
        try{
            pageViewPager.visibility = View.VISIBLE
            showPdfPdfViewWV.visibility = View.GONE
            // The descriptor is opened read-only and kept in a field for onDestroy. PDFAdapter's
            // construction of PdfRenderer can throw on a bad file, which lands in the catch below.
            parcelFileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY)
            pdfAdapter = PDFAdapter(parcelFileDescriptor!!, this@Alpha14ViewDocumentActivity)
            pageViewPager.adapter = pdfAdapter
        }catch (e: Exception){
            // If the file cannot be opened or rendered, it is deleted, no page is shown and a
            // toast says so.
            pdfFile.delete()
            Toast.makeText(this@Alpha14ViewDocumentActivity,"Error in opening the file!",Toast.LENGTH_LONG).show()
        }

    }
    /**
     * Writes the whole stream into this file, replacing any earlier content. use closes the output
     * stream, but the input stream is left open for the caller.
     */
    fun File.copyInputStreamToFile(inputStream: InputStream) {
        this.outputStream().use { fileOut ->
            inputStream.copyTo(fileOut)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The descriptor is closed first, then clear closes the renderer and drops its bitmaps.
        // Both are skipped when they were never created.
        parcelFileDescriptor?.close()
        pdfAdapter?.clear()
    }

    /**
     * Declared inner so that the nested view holder can reach bitmapPool, which is an adapter
     * field.
     */
    inner class PDFAdapter(
        pdfParcelDescriptor: ParcelFileDescriptor,
        context: Context
    ) :
        RecyclerView.Adapter<PDFAdapter.PDFPageViewHolder>() {

        /**
         * The renderer is created when the adapter is constructed, so an unreadable PDF fails
         * inside initPdfViewer's try block.
         */
        private val pdfRenderer = PdfRenderer(pdfParcelDescriptor)
        /**
         * The pool is built from the renderer, the ARGB_8888 bitmap config and the screen's
         * densityDpi.
         */
        private var bitmapPool = PdfBitmapPool(
            pdfRenderer,
            Bitmap.Config.ARGB_8888,
            context.resources.displayMetrics.densityDpi
        )

        /**
         * One pager item for each page in the document.
         */
        override fun getItemCount(): Int = pdfRenderer.pageCount

        override fun onBindViewHolder(holder: PDFPageViewHolder, pagePosition: Int) {
            holder.bind(pagePosition)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PDFPageViewHolder =
            LayoutInflater.from(parent.context).inflate(R.layout.item_show_p_d_f, parent, false)
                .run { PDFPageViewHolder(this) }

        inner class PDFPageViewHolder(
            val view: View
        ) : RecyclerView.ViewHolder(view) {
            /**
             * The page's bitmap is taken from the pool and set first, then loadMore is called with
             * the same position.
             */
            fun bind(pagePosition: Int) {
                view.findViewById<ImageView>(R.id.pageImgView).run {
                    setImageBitmap(bitmapPool.getPage(pagePosition))
                }
                bitmapPool.loadMore(pagePosition)
            }
        }

        /**
         * Called only from onDestroy. The renderer must not be used once this returns.
         */
        fun clear() {
            pdfRenderer.close()
            bitmapPool.bitmaps.clear()
        }
    }
}
