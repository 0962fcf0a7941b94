// Form logic of the text input prompt (ui/promptviews/TextInputPromptView.kt). The view writes one
// field per input, with id and name field_1 .. field_N and a <p class='errors'> after it (none after a
// dropdown), and calls sendData(submit) and displayErrors(json) through javascript: URLs.

// The fields in order: field_1, field_2, ... until one is missing.
function fields() {
    var list = [];
    for (var i = 1; document.getElementById('field_' + i); i++) {
        list.push(document.getElementById('field_' + i));
    }
    return list;
}

// Sends every field's value, in field order, as a JSON array of strings to
// WebAppInterface.sendData(jsonData, submit); a checkbox gives "true" or "false".
function sendData(submit) {
    var values = fields().map(function (field) {
        return field.type === 'checkbox' ? String(field.checked) : field.value;
    });
    Android.sendData(JSON.stringify(values), String(submit));
}

// Shows the errors, a JSON array of {"index": i, "error": message} for the fields whose check
// failed (index 0 is field_1), in each field's <p class='errors'>; the other fields' are cleared.
function displayErrors(json) {
    var messages = {};
    JSON.parse(json).forEach(function (e) {
        messages[e.index] = e.error;
    });
    fields().forEach(function (field, i) {
        var div = field.parentNode;
        while (div.tagName !== 'DIV') {
            div = div.parentNode;
        }
        var p = div.querySelector('p.errors');
        if (p) {
            p.textContent = messages[i] || '';
        }
    });
}
