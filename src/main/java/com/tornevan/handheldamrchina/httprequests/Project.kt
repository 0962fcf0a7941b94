/*
 * Holds one project's id, name, type and connection status as mutable fields.
 */
package com.tornevan.handheldamrchina.httprequests

class Project(id: String, name: String, type: String, connect_project_status: String ) {
    var project_id = id
    var project_name = name
    var connect_project_status = connect_project_status
    var type = type
}
