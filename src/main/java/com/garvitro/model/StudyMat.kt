/*
 * Holder with idn, title and filename, each an empty string until set.
 */
package com.garvitro.model

class StudyMat {
    var idn: String = ""
    var title: String = ""
    var filename: String = ""
}
