/*
 * Turns a script XML file into audio prompts, one per scriptitem element, in document order. parse
 * reads each item's number, corpus code and skippable flag from its attributes and rebuilds the
 * item's inner content by serializing each child node through nodeToString. The pin, project id
 * and output location go unchanged to every prompt.
 */
package com.tornevan.handheldamrchina.models

import com.tornevan.handheldamrchina.models.prompts.AudioPrompt
import com.tornevan.handheldamrchina.models.prompts.Prompt

import java.io.FileInputStream
import java.io.StringWriter

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerException
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

import org.w3c.dom.Element
import org.w3c.dom.Node

class XmlParser {
    companion object {
        const val TAG_SCRIPT_ITEM = "scriptitem"
        const val ATTR_SKIPPABLE = "skippable"
        const val ATTR_PROMPT_NUMBER = "number"
        const val ATTR_CORPUS_CODE = "corpuscode"

        /**
         * A missing file, malformed XML or a bad number attribute makes the whole call throw, so
         * no partial list is returned.
         */
        @Throws(Exception::class)
        fun parse(xmlFile: String, pin: String, projectId: Int, outLoc: String): List<Prompt> {
            val prompts = mutableListOf<Prompt>()

            val factory = DocumentBuilderFactory.newInstance()
            // Keep external entities from being resolved while parsing the script
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            } catch (e: ParserConfigurationException) {
                // Parser does not support these features
            }
            val builder = factory.newDocumentBuilder()
            // use closes the stream whether parsing succeeds or fails.
            val doc = FileInputStream(xmlFile).use { builder.parse(it) }
            val scriptItems = doc.getElementsByTagName(TAG_SCRIPT_ITEM)
            var scriptItem: Node
            var childNode: Node
            var promptText: StringBuilder
            var promptNumber: Int
            var corpusCode: String
            var skippable: Map<String, Boolean>

            for (i in 0 until scriptItems.length) {
                scriptItem = scriptItems.item(i)

                if (scriptItem.nodeType == Node.ELEMENT_NODE) {
                    promptText = StringBuilder()

                    // Children are serialized and concatenated, so nested markup stays as XML text
                    // instead of becoming plain text.
                    for (j in 0 until scriptItem.childNodes.length) {
                        childNode = scriptItem.childNodes.item(j)
                        promptText.append(nodeToString(childNode))
                    }

                    // getAttribute returns an empty string for a missing attribute, which makes
                    // parseInt throw.
                    promptNumber = Integer.parseInt((scriptItem as Element).getAttribute(ATTR_PROMPT_NUMBER))
                    corpusCode = scriptItem.getAttribute(ATTR_CORPUS_CODE)
                    val trueValues = listOf<String>("true","1","yes")
                    // Lowercasing makes the match ignore case: "YES" gives true, while a missing
                    // attribute, "no" or "2" gives false.
                    skippable = hashMapOf(ATTR_SKIPPABLE to
                            trueValues.contains(scriptItem.getAttribute(ATTR_SKIPPABLE).toLowerCase()))

                    prompts.add(AudioPrompt(promptNumber, corpusCode, projectId, pin, promptText.toString(), skippable,outLoc))
                }
            }

            return prompts
        }

        @Throws(TransformerException::class)
        private fun nodeToString(node: Node): String {
            val sw = StringWriter()
            val t = TransformerFactory.newInstance().newTransformer()
            // A new Transformer serves each node; omitting the declaration stops every
            // concatenated piece from starting with one.
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes")
            t.setOutputProperty(OutputKeys.INDENT, "yes")
            t.transform(DOMSource(node), StreamResult(sw))
            return sw.toString()
        }
    }
}
