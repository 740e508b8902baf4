/*
 * Holder for one leaderboard row: id, name, mark and date, each kept as a string that starts
 * empty.
 */
package com.garvitro.model

class Leaderboard {
    var student_id: String = ""
    var student_name: String = ""
    var student_mark: String = ""
    var date: String = ""
}
