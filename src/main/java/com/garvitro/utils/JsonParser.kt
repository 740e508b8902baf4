/*
 * Sends a form-encoded HTTP request and parses the response body as one JSON object.
 * makeHttpRequest encodes the parameter map into key=value pairs, then writes them as a POST body
 * or appends them to the URL as a GET query. It reads the response through the shared connection
 * field and hands the joined text to JSONObject. The connection, buffers and result are instance
 * fields that every call reassigns or appends to, so one instance should not serve two calls at
 * once.
 */
package com.garvitro.utils

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject

class JsonParser {

    /**
     * A call whose response fails to parse returns whatever this field already held.
     */
    internal var jObj: JSONObject? = null
    internal var charset = "UTF-8"
    internal var result = StringBuilder()
    internal lateinit var conn: HttpURLConnection
    internal lateinit var urlObj: URL
    internal lateinit var sbParams: StringBuilder
    internal lateinit var paramsString: String
    internal lateinit var wr: DataOutputStream

    /**
     * Returns null when opening, connecting or writing fails.
     */
    fun makeHttpRequest(url: String, method: String, params: Map<out String?, Any?>): JSONObject? {

        // Rebuilt on every call: for example, {a=1, b="x y"} becomes a=1&b=x+y, because only
        // values are URL-encoded and URLEncoder turns spaces into plus signs.
        sbParams = StringBuilder()
        var i = 0
        for (key in params.keys) {
            try {
                // The counter keeps an ampersand off the front of the string.
                if (i != 0) {
                    sbParams.append("&")
                }
                sbParams.append(key).append("=")
                        .append(URLEncoder.encode(params[key].toString(), charset))
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
            i++
        }


        // Only the exact, case-sensitive strings POST and GET are handled.
        if (method == "POST") {
            try {
                urlObj = URL(url)
                conn = urlObj.openConnection() as HttpURLConnection
                // Output must be enabled before getOutputStream can send the encoded parameters as
                // the request body.
                conn.setDoOutput(true)
                conn.setRequestMethod("POST")
                conn.setRequestProperty("Connection", "Keep-Alive")
                conn.setRequestProperty("Accept-Charset", charset)
                // Reading may block for up to 30 seconds and connecting for up to 35.
                conn.setReadTimeout(30 * 1000)
                conn.setConnectTimeout(35 * 1000)
                conn.connect()

                paramsString = sbParams.toString()
                wr = DataOutputStream(conn.getOutputStream())
                wr.writeBytes(paramsString)
                wr.flush()
                wr.close()
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }

        } else if (method == "GET") {

            // request method is GET
            var path = url
            // An empty map leaves the URL without a question mark.
            if (sbParams.length > 0) {
                path += "?$sbParams"
            }

            try {
                urlObj = URL(path)

                conn = urlObj.openConnection() as HttpURLConnection

                conn.setDoOutput(false)

                conn.setRequestMethod("GET")

                conn.setRequestProperty("Connection", "Keep-Alive")

                conn.setRequestProperty("Accept-Charset", charset)

                conn.setReadTimeout(30 * 1000)

                conn.setConnectTimeout(35 * 1000)

                conn.connect()

            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }
        }

        try {
            // A read failure is only printed, and parsing still runs on whatever text was
            // gathered.
            val stream = BufferedInputStream(conn.getInputStream())
            val reader = BufferedReader(InputStreamReader(stream))
            var line: String? = null
            // Kotlin assignments are not expressions, so the lambda assigns the line and returns
            // it; readLine drops line endings, so the body is joined into one string.
            while ({ line = reader.readLine(); line }() != null) {
                result.append(line)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        conn.disconnect()

        try {
            // The text must form a single JSON object; an array or an empty body raises
            // JSONException, which is only printed.
            jObj = JSONObject(result.toString())

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return jObj

    }
}
