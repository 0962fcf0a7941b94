/*
 * Mutable holder for a task's pin, numeric pin id, script id, script number and name.
 */
package com.tornevan.handheldamrchina.httprequests

class Task(pin: String, pinId: Int, scriptId: String, scriptNumber: String, script_name: String) {
    var pin: String = pin
    var pinId: Int = pinId
    var scriptId: String = scriptId
    var scriptNumber: String = scriptNumber
    var script_name: String = script_name
}
