/*
 * Kodein type token that lets the injector resolve ServiceExecutor by type.
 */
package kz.prilano.VTalk.activity.chatmvp

import com.github.salomonbrys.kodein.TypeReference

import kz.prilano.VTalk.service.ServiceExecutor

class ServiceExecutorTypeRef : TypeReference<ServiceExecutor>()
