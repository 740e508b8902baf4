/*
 * Serializable holder where the qn and the ans each carry a type and a URL alongside their text.
 * Every property starts as an empty string.
 */
package com.garvitro.model

import java.io.Serializable

class QnAnswer : Serializable {
    var id: String = ""
    var name: String = ""
    var qn: String = ""
    var qn_type: String = ""
    var qn_url: String = ""
    var ans: String = ""
    var ans_type: String = ""
    var ans_url: String = ""
}
