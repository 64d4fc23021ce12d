package prcj.common

import android.content.Context
import android.media.ExifInterface
import android.net.Uri
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.HttpAuthHandler
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.HashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import org.json.JSONObject
import prcj.p2p.SocketHelper

/**
 * Only groups the three nested classes and holds no state of its own.
 */
class Web{
    /**
     * Fills its parent in both directions; debuggingEnabled is read only when doSetting runs, so
     * changing it afterwards has no effect until doSetting is called again.
     */
    class View(context : Context, var debuggingEnabled : Boolean = false ) : WebView(context) {
        init{
            this.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

        }

        /**
         * Must be called by the owner before content is loaded, because the constructor sets only
         * layout params and leaves the WebView defaults in place.
         */
        fun doSetting(){
            settings.mediaPlaybackRequiresUserGesture = false

            settings.javaScriptEnabled = true
            settings.javaScriptCanOpenWindowsAutomatically = true
            settings.builtInZoomControls = true
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            settings.domStorageEnabled=true
            settings.allowUniversalAccessFromFileURLs = false
            this.settings.setGeolocationEnabled(true)
            settings.databaseEnabled=true
            setLayerType(WebView.LAYER_TYPE_HARDWARE, null)
            try {
                // setWebContentsDebuggingEnabled is static and affects every WebView in the
                // process; it is turned on when either the global Appl.debug flag or this view's
                // flag is true, and any failure is only logged.
                WebView.setWebContentsDebuggingEnabled((Appl.debug||debuggingEnabled))
            } catch (th: Throwable) {
                Util.log(th.message)
            }
        }
    }

    class ChromeClient(var context : Context) : WebChromeClient() {
        /**
         * Handles only ERROR and WARNING levels, logging the message with its source name and line
         * number. Every error, and any warning whose text lacks "deprecated", is shown through
         * showError, and the method returns true to mark it handled. Deprecation warnings and all
         * other levels return whatever the superclass returns.
         */
        @Suppress("DEPRECATION")
        override fun onConsoleMessage(consoleMessage : ConsoleMessage) : Boolean {
            val level = consoleMessage.messageLevel()
            if (level == ConsoleMessage.MessageLevel.ERROR || level == ConsoleMessage.MessageLevel.WARNING) {
                var source = consoleMessage.sourceId()
                if (source?.contains("") == true) source = File(source).name
                var msg = consoleMessage.message() + "" + "$source<br>Line: ${consoleMessage.lineNumber()}"
                // The same rewritten text goes to both the log and the error dialog.
                msg = msg.replace("'", "\"")
                Util.log(msg)
                if (level != ConsoleMessage.MessageLevel.WARNING || !msg.contains("deprecated"))
                    showError(context, msg)
                else return super.onConsoleMessage(consoleMessage)
            } else return super.onConsoleMessage(consoleMessage)
            return true
        }

        /**
         * Returning true tells WebView not to show its own dialog, so the JsResult handed to
         * ConfirmHandler must be confirmed or cancelled there, or the page's script stays blocked.
         */
        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
            ConfirmHandler(context).showAlert(message, result)
            return true
        }

        override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
            ConfirmHandler(context).showConfirm(message, result)
            return true
        }

        /**
         * The grant or refusal for this origin is made through the callback that ConfirmHandler
         * receives.
         */
        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
            ConfirmHandler(context).showLocation(origin, callback)
        }
    }

    class ViewClient(var context : Context) : WebViewClient() {

        /**
         * Every HTTP auth challenge is logged and cancelled, so pages behind basic auth never
         * load.
         */
        override fun onReceivedHttpAuthRequest(view : WebView, handler : HttpAuthHandler, host : String, realm : String) {
            Util.log(host)
            handler.cancel()
        }

        /**
         * HTTP error responses are logged with URL and status and otherwise left to WebView.
         */
        override fun onReceivedHttpError(view : WebView, request : WebResourceRequest, errorResponse : WebResourceResponse) {
            Util.log("${request.url} ${errorResponse.statusCode}")
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            try{
                val uri = request.getUrl()
                    val url = Util.decode(uri)
                if(url.startsWith("file:///android_asset/main.html"))
                    return getMain()
                else if (url.startsWith("file:///zip_asset/")&&url.endsWith("/app_main.html"))
                    return getAppMainFromZip(url)
                else if (url.endsWith("/app_main.html"))
                    return getAppMain(url)
                else if (url.startsWith("file:///zip_asset/"))
                    return getZipAsset(url)
                else if(url.startsWith("file:///android_asset/prj/"))
                    return getAssets(url.substring(26))
                else if(url.startsWith("file:///android_asset/help.html"))
                    return getHelp()
                else if(url.startsWith("file:///android_asset/svg/"))
                    return getSVG(url.substring(26))
                else if(url.startsWith("file:///thumbnail/"))
                    getThumbnail(url.substring(18))?.let { return it }
                else if(url.startsWith("file:///socket/"))
                    getSocketFile(url.substring(15))?.let { return it }
                else if(url.startsWith("file:///exif/"))
                    getExif(url.substring(12))?.let { return it }
                else if(url.startsWith("file:///fileIcon/"))
                    getFileTypeIcon(url.substring(17))?.let { return it }
            }catch(th:Throwable){
                Util.log(th)
                showError(context,th.message)
            }

        return super.shouldInterceptRequest(view,request)
        }

        private fun getMain(): WebResourceResponse? {
        val prjS = ZipUtil.getZipEntryString(Appl.downloadDir + "", "main.json")
            if(prjS!=null) {
                val prjO = JSONObject(prjS)
                var resS = "<!DOCTYPE html>\r\n" +
                        "<html>\r\n"+
                        "<head>\r\n" +
                        "    <meta charset=\"utf-8\" />\r\n" +
                        "    <meta name=\"format-detection\" content=\"telephone=no\" />\r\n" +
                        "    <meta name=\"msapplication-tap-highlight\" content=\"no\" />\r\n" +
                        "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=0\" />\r\n" +
                        "    <meta http-equiv=\"Content-Security-Policy\" content=\"default-src * data: 'unsafe-inline' 'unsafe-eval';img-src * content: data: blob: android-webview-video-poster:;\" />\r\n" +
                        "    <title>${prjO.getString("title")}</title>\r\n" +
                        "    <script type=\"text/javascript\" src=\"common/jquery.js\"></script>\r\n" +
                        "    <script type=\"text/javascript\" src=\"common/pako.js\"></script>\r\n"

                // The array order is the script load order, and project library scripts are added
                // after these.
                val core = arrayOf("util", "native", "", "", "form", "tools")
                for(f in core) {
                    resS += "    <script type=\"text/javascript\" src=\"prj/$f.js\"></script>\r\n"
                }
                val libArr = prjO.getJSONArray("")
                var len = libArr.length()
                for(i in 0 until len){
                    val lib = libArr.get(i)
                    resS += "    <script type=\"text/javascript\" src=\"prj/$lib.js\"></script>\r\n"
                }
                resS += "    <link rel=\"stylesheet\" type=\"text/css\" href=\"prj/common.css\" />\r\n"
                resS += "    <link rel=\"stylesheet\" type=\"text/css\" href=\"prj/project.css\" />\r\n"

                // The optional "css" array adds stylesheets after common.css and project.css, so
                // they win on equal specificity.
                if (prjO.has("css")) {
                    val cssArr = prjO.getJSONArray("css")
                    len = cssArr.length()
                    for (i in 0 until len) {
                        resS += "     <link rel=\"stylesheet\" type=\"text/css\" href=\"prj/${cssArr.get(i)}.css\"></script>\r\n"
                    }
                }
                // Runs after every script tag above, so one of those scripts must define confg or
                // this inline script throws.
                resS +="    <script>confg.android = true;</script>\r\n"
                resS += "</head>\r\n" +
                        "<body></body>\r\n" +
                        "</html>\r\n"
                return WebResourceResponse(
                    "text/html", "UTF-8",
                    ByteArrayInputStream(resS.toByteArray())
                )
            }
            return WebResourceResponse("text/html", "UTF-8", Util.EMPTY_STREAM)
        }

        private fun getAppMainFromZip(url: String): WebResourceResponse? {
            val prj = url.substring(18).split(*charArrayOf())[0]
            val zipFN = Appl.downloadDir + "/" + prj + ".zip"
            val prjS = ZipUtil.getZipEntryString(zipFN, "main.json")
            return buildAppMain(prjS!!, null, zipFN)
        }
        private fun getAppMain(url : String):WebResourceResponse?{
            val path = url.substring(7)//remove "file://"
            val parentDir = File(path).parent
            val prjS = File(parentDir, "main.json").readText()
            return buildAppMain(prjS, parentDir, null)
        }

        /**
         * Works like getMain but needs no main.json: it has no title and loads help.js and
         * help.css in place of tools.js and project.css.
         */
        private fun getHelp(): WebResourceResponse? {
            var resS = "<!DOCTYPE html>\r\n" +
                    "<html>\r\n"+
                    "<head>\r\n" +
                    "    <meta charset=\"utf-8\" />\r\n" +
                    "    <meta name=\"format-detection\" content=\"telephone=no\" />\r\n" +
                    "    <meta name=\"msapplication-tap-highlight\" content=\"no\" />\r\n" +
                    "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=0\" />\r\n" +
                    "    <meta http-equiv=\"Content-Security-Policy\" content=\"default-src * data: 'unsafe-inline' 'unsafe-eval';img-src * content: data: blob: android-webview-video-poster:;\" />\r\n" +
                    "    <script type=\"text/javascript\" src=\"common/jquery.js\"></script>\r\n" +
                    "    <script type=\"text/javascript\" src=\"common/pako.js\"></script>\r\n"
            val core = arrayOf("util", "native", "", "", "form", "help")
            for(j in core.indices) {
                resS += "    <script type=\"text/javascript\" src=\"prj/${core[j]}.js\"></script>\r\n"
            }
            resS += "    <link rel=\"stylesheet\" type=\"text/css\" href=\"prj/common.css\" />\r\n"
            resS += "    <link rel=\"stylesheet\" type=\"text/css\" href=\"prj/help.css\" />\r\n"
            resS +="    <script>confg.android = true;</script>\r\n"
            resS += "</head>\r\n" +
                    "<body></body>\r\n" +
                    "</html>\r\n"
            return WebResourceResponse(
                "text/html", "UTF-8",
                ByteArrayInputStream(resS.toByteArray())
            )
        }

        /**
         * If the project name has n characters, the entry path starts at index 18 + n + 1,
         * skipping one separator. The entry is then served from <name>.zip in the download
         * directory.
         */
        private fun getZipAsset(url: String): WebResourceResponse? {
            val prj = url.substring(18).split(*charArrayOf())[0]
            val path = url.substring(18 + prj.length + 1)
            return getAssets(path, "$prj.zip")
        }

        /**
         * Exactly one of parent and zipFN is expected to be non-null. When main.json names a
         * "main" file, that file is streamed as is from the folder or the zip. Otherwise a page is
         * generated whose core URLs are absolute, since relative ones would resolve against the
         * project location. Library and css names stay relative, so inside a zip they return
         * through getZipAsset.
         */
        private fun buildAppMain(prjS: String, parent: String?,zipFN: String?): WebResourceResponse? {
            val prjO = JSONObject(prjS)
            if(prjO.has("main")){
                val fn = prjO.getString("main")
                val stream =if(parent!=null)
                    FileInputStream(File(parent,fn))
                else ZipUtil.getZipEntryStream(zipFN!!,fn)
                return WebResourceResponse(
                    "text/html", "UTF-8",stream
                )
            }
            var resS = "<!DOCTYPE html>\r\n" +
                    "<html>\r\n"+
                    "<head>\r\n" +
                    "    <meta charset=\"utf-8\" />\r\n" +
                    "    <meta name=\"format-detection\" content=\"telephone=no\" />\r\n" +
                    "    <meta name=\"msapplication-tap-highlight\" content=\"no\" />\r\n" +
                    "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=0\" />\r\n" +
                    "    <meta http-equiv=\"Content-Security-Policy\" content=\"default-src * data: 'unsafe-inline' 'unsafe-eval';img-src * content: data: blob: android-webview-video-poster:;\" />\r\n" +
                    "    <title>${prjO.getString("title")}</title>\r\n" +
                    "    <script type=\"text/javascript\" src=\"file:///android_asset/common/jquery.js\"></script>\r\n" +
                    "    <script type=\"text/javascript\" src=\"file:///android_asset/common/pako.js\"></script>\r\n"
            val core = arrayOf("util", "native", "", "", "form", "tools")
            for(f in core) {
                resS += "    <script type=\"text/javascript\" src=\"file:///android_asset/prj/${f}.js\"></script>\r\n"
            }
            val libArr = prjO.getJSONArray("")
            var len = libArr.length()
            for(i in 0 until len){
                val lib = libArr.get(i)
                resS += "    <script type=\"text/javascript\" src=\"$lib.js\"></script>\r\n"
            }
            resS += "    <link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/prj/common.css\" />\r\n"
            resS += "    <link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/prj/project.css\" />\r\n"

            if (prjO.has("css")) {
                val cssArr = prjO.getJSONArray("css")
                len = cssArr.length()
                for (i in 0 until len) {
                    resS += "     <link rel=\"stylesheet\" type=\"text/css\" href=\"${cssArr.get(i)}.css\"></script>\r\n"
                }
            }

            resS +="    <script>confg.android = true;</script>\r\n"
            resS += "</head>\r\n" +
                    "<body></body>\r\n" +
                    "</html>\r\n"
            return WebResourceResponse(
                "text/html", "UTF-8",
                ByteArrayInputStream(resS.toByteArray())
            )
        }

        private fun getAssets(fileName : String) : WebResourceResponse {
            return getAssets(fileName, "")
        }
        @Synchronized
        fun getAssets(fileName : String, zipName : String) : WebResourceResponse {
            val stream = ZipUtil.getZipEntryStream(Appl.downloadDir + "/" + zipName,fileName)

            var mimeType = "text/*"
            if(fileName.endsWith("")) mimeType = "application/javascript"
            else if(fileName.endsWith(".html")) mimeType = "text/html"
            else if(fileName.endsWith(".css")) mimeType = "text/css"
            else if(fileName.endsWith(".jpg")) mimeType = "image/jpg"
            return WebResourceResponse(mimeType, "UTF-8", stream )
        }

        /**
         * A null stream from BaseFile yields null, so the request falls back to default loading.
         */
        fun getThumbnail(fileData: String): WebResourceResponse? {
            val stream = BaseFile.getThumbnailStream(context,fileData)
            if(stream==null) return null
            return WebResourceResponse("image/jpeg", "UTF-8", stream)
        }

        fun getSocketFile(path:String): WebResourceResponse? {
            val params =  hashMapOf<String,String>(Pair("path",path))

            val socket = Socket()
            socket.bind(null)

            // The object returned by getMain(context) supplies the peer's socketIp and port and is
            // passed to SocketHelper.init. Each of the three calls throws if it returns null.
            val ip=getMain(context)!!.socketIp
            val port = getMain(context)!!.port
            // A connect failure after 500 ms closes the socket and rethrows, so
            // shouldInterceptRequest logs and shows the error.
            try { socket.connect(InetSocketAddress(ip, port), 500) } catch (th: Throwable) { socket.close(); throw th }

            val socketHelper = SocketHelper()
            socketHelper.init(getMain(context)!!, socket)
            val startT = System.currentTimeMillis()
            val rslt = socketHelper.processRequest("BaseFilePlug","ReadFileBytes",params)
            if(rslt.rc!=0) {
                Util.log(rslt.msg)
                return null
            }
            val bytes = rslt.data as ByteArray
            val endT = System.currentTimeMillis()
            // Time is whole seconds through integer division, so 1800 ms is logged as 1.
            Util.log("Socket $path Size : ${Util.fileSizeStr(bytes.size)}  Time: ${(endT-startT)/1000}")
            val stream = ByteArrayInputStream(bytes)
            return WebResourceResponse("*/*", "UTF-8", stream)
        }

        @Synchronized
        fun getSVG(fileName: String): WebResourceResponse? {
            val uri = Uri.parse(fileName)
            val path = uri.path!!//remove params
            var file: InputStream? = null
            var mime =""
            if (path.contains(".")) {
                file = ZipUtil.getZipEntryStream(Appl.downloadDir + "/svg.zip", path)!!
                mime = "image/*"
            } else {
                val params = getParams(fileName)
                var fill = params["fill"]
                var svg = ZipUtil.getZipEntryString(Appl.downloadDir + "/svg.zip", path + ".svg")
                if (svg != null) {//change color
                    if (fill != null) {
                        svg = svg.replace("<path", "<path fill=\"$fill\"")
                    }
                    file = ByteArrayInputStream(svg.toByteArray(charset("UTF-8")))
                    mime = "image/svg+xml"
                } else {
                    return WebResourceResponse("text/html", "UTF-8", Util.EMPTY_STREAM)
                }
            }
            return WebResourceResponse(mime, "UTF-8", file)
        }

        /**
         * Returns the thumbnail embedded in the file's EXIF data as JPEG. A missing or zero-length
         * thumbnail gives null so WebView handles the request itself, and an unreadable file
         * throws into the caller's catch.
         */
        private fun getExif(fileName: String): WebResourceResponse? {
            val exifI = ExifInterface(fileName)
            val im = exifI.getThumbnail()
            if (im != null && im.size != 0) {
                val stream = ByteArrayInputStream(im)
                return WebResourceResponse("image/jpeg", "UTF-8", stream)
            } else return null
        }

        @Synchronized
        fun getFileTypeIcon(fileType:String): WebResourceResponse? {
            try {
                val name = "$fileType.svg"
                var ze : ZipEntry? = null

                val stream = context.assets.open("img/fileType.zip")
                val zf = ZipInputStream(stream)
                while(true) {
                    ze = zf.nextEntry
                    if(ze==null) break
                    if (name == ze.name) break
                }
                if(ze==null) { zf.close(); return getFileTypeIcon("blank") }

                return WebResourceResponse("image/svg+xml", "UTF-8", zf)
            }catch(th:Throwable){
                Util.log(th)
                return null
            }
        }

        /**
         * Splits the text after the first '?' on '&' and then '='. For "a?fill=red&x=1" the result
         * is {fill=red, x=1}. Every pair must contain '=', or nV[1] throws. A value is cut at its
         * second '=', and a repeated key keeps its last value.
         */
        private fun getParams(url:String):HashMap<String,String> {
            val params = hashMapOf<String,String>()
            val pPos = url.indexOf("?")
            if (pPos != -1) {
                val pS = url.substring(pPos + 1)
                val pArr = pS.split("&")
                for (p in pArr) {
                    val nV = p.split("=")
                    params.put(nV[0], nV[1])
                }
            }
            return params
        }
    }
}
