/*
 * Top-level shortcut, so callers write share instead of Share.instance.
 */
@file:JvmName("ShareKt")

package kz.prilano.VTalk.repo

val share: Share = Share.instance
