/*
 * Checks raw text from a form field against limits held in the field's map, converts it to the
 * requested type, and throws a specific exception at the first check that fails. Every parser
 * first rejects null, empty or whitespace-only input with InputEmptyException. The string, int and
 * float parsers then check format, then the lower bound, then the upper bound. A bound may be
 * stored as a string, which is converted with toInt or toFloat, or as any other value, which is
 * cast to Number. The boolean and dropdown parsers do only the emptiness check.
 */
package com.tornevan.handheldamrchina.models

public class TextInputParser {

    companion object {

        fun parseStringInput(field: Map<String, Any>, input: String?): String{

            // trim with it <= ' ' strips spaces and control characters, so "  \t" counts as empty,
            // yet the untrimmed input is what gets checked and returned.
            if(input != null && input.trim { it <= ' ' } != ""){
                if(field.containsKey("regex")) {
                    // Regex.matches requires the whole input to match, not just part of it; for
                    // example the pattern [0-9]+ rejects "12a".
                    val regex = Regex(field["regex"] as String)

                    if(!regex.matches(input)){
                        // When the field has an example, it is passed into the exception so the
                        // error can show the expected format.
                        if(field.containsKey("example")) {
                            throw InvalidFormatException(field["example"] as String)
                        }
                        throw InvalidFormatException()
                    }

                }

                // Length is counted in UTF-16 chars of the untrimmed input and the bound is
                // inclusive: min_length 3 accepts "abc" and rejects "ab". A string bound that is
                // not a number throws NumberFormatException rather than a parser exception.
                if(field["min_length"] != null){
                    if(field["min_length"] is String){
                        val minLength = (field["min_length"] as String).toInt()

                        if(minLength > input.length){
                            throw CharLengthLessThanMinException(minLength)
                        }
                    }else{
                        val minLength = (field["min_length"] as Number).toInt()

                        if(minLength > input.length){
                            throw CharLengthLessThanMinException(minLength)
                        }
                    }
                }

                // The bound is inclusive: max_length 5 accepts "hello" and rejects "hello!".
                if(field["max_length"] != null){
                    if(field["max_length"] is String){
                        val maxLength = (field["max_length"] as String).toInt()

                        if(maxLength < input.length){
                            throw CharLengthGreaterThanMaxException(maxLength)
                        }
                    }else{
                        val maxLength = (field["max_length"] as Number).toInt()

                        if(maxLength < input.length){
                            throw CharLengthGreaterThanMaxException(maxLength)
                        }
                    }

                }

                return input
            }

            throw InputEmptyException()

        }


        fun parseIntInput(field: Map<String, Any>, input: String?): Int{

            if(input != null && input.trim { it <= ' ' } != ""){

                // toInt does not trim, so " 42" passes the emptiness check but fails here. Values
                // outside the Int range, such as "3000000000", also end up as
                // InvalidFormatException.
                val value = try{
                    input.toInt()
                }catch (e: NumberFormatException ){
                    if(field.containsKey("example")){
                        throw InvalidFormatException(field["example"] as String)
                    }
                    throw InvalidFormatException()
                }

                // Both bounds are inclusive: with min 1 and max 10, input 0 throws
                // IntLessThanMinException(1) and 10 is returned. A Number bound such as 2.9 is
                // truncated to 2 by toInt.
                if(field["min"] != null){
                    if(field["min"] is String){
                        val min = (field["min"] as String).toInt()

                        if(min > value){
                            throw IntLessThanMinException(min)
                        }
                    }else{
                        val min = (field["min"] as Number).toInt()

                        if(min > value){
                            throw IntLessThanMinException(min)
                        }
                    }
                }

                if(field["max"] != null){
                    if(field["max"] is String){
                        val max = (field["max"] as String).toInt()

                        if(max < value){
                            throw IntGreaterThanMaxException(max)
                        }
                    }else{
                        val max = (field["max"] as Number).toInt()

                        if(max < value){
                            throw IntGreaterThanMaxException(max)
                        }
                    }
                }

                return value
            }

            throw InputEmptyException()

        }

        fun parseFloatInput(field: Map<String, Any>, input: String?): Float{

            if(input != null && input.trim { it <= ' ' } != ""){

                val value = try{
                    // Forms such as "1e3" and "NaN" parse. NaN makes both bound comparisons false,
                    // so it passes any min and max.
                    input.toFloat()
                }catch (e: NumberFormatException ){
                    if(field.containsKey("example")){
                        throw InvalidFormatException(field["example"] as String)
                    }
                    throw InvalidFormatException()
                }

                if(field["min"] != null){
                    if(field["min"] is String){
                        val min = (field["min"] as String).toFloat()

                        // The comparison is inclusive, so a value equal to min is accepted.
                        if(min > value){
                            throw FloatLessThanMinException(min)
                        }
                    }else{

                        val min = (field["min"] as Number).toFloat()

                        if(min > value){
                            throw FloatLessThanMinException(min)
                        }
                    }

                }

                if(field["max"] != null){

                    if(field["max"] is String){
                        val max = (field["max"] as String).toFloat()

                        if(max < value){
                            throw FloatGreaterThanMaxException(max)
                        }
                    }else{
                        val max = (field["max"] as Number).toFloat()

                        if(max < value){
                            throw FloatGreaterThanMaxException(max)
                        }
                    }
                }

                return value
            }

            throw InputEmptyException()
        }

        fun parseBoolInput(field: Map<String, Any>, input: String?): Boolean{

            if(input != null && input.trim { it <= ' ' } != ""){
                // toBoolean gives true only for "true" in any letter case; other non-blank text
                // such as "yes" or "1" returns false rather than throwing.
                return input.toBoolean()
            }

            throw InputEmptyException()

        }

        fun parseDropdown(field: Map<String, Any>, input: String?): String{

            if(input != null && input.trim { it <= ' ' } != ""){
                // Any non-blank text is returned unchanged; no entry of field is read.
                return input
            }

            throw InputEmptyException()

        }

    }
}
