/*
 * The lifecycle states of a prompt. Every Prompt starts as NEW.
 */
package com.tornevan.handheldamrchina.models.prompts

enum class PromptState {
    NEW,
    SUBMITTED,
    UPLOADED
}
