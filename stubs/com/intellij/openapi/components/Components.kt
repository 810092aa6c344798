// Stand-in for the IntelliJ Platform service container: reads META-INF/plugin.xml and creates each service once, lazily.
package com.intellij.openapi.components

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

/** The plug-in's descriptor, META-INF/plugin.xml. */
object PluginXml {
  private val document by lazy {
    PluginXml::class.java.getResourceAsStream("/META-INF/plugin.xml").use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
  }

  fun elements(tag: String): List<Element> = document.getElementsByTagName(tag).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }

  /** Service declarations of a level: "application", "project" or "guest" (`projectService client="guest"`). */
  internal fun services(level: String): List<Element> =
    if (level == "application") elements("applicationService")
    else elements("projectService").filter { (it.getAttribute("client") == "guest") == (level == "guest") }
}

/** A container of services: the application, a project or a guest's project session. */
abstract class ComponentManager(private val level: String) {
  private val services = HashMap<Class<*>, Any>()
  private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
    services.getOrPut(serviceClass) { createService(serviceClass) }
  } as T

  private fun createService(serviceClass: Class<*>): Any {
    // An undeclared service throws here; the platform's getService returns null.
    val declaration = PluginXml.services(level).firstOrNull {
      serviceClass.name == it.getAttribute("serviceInterface").ifEmpty { it.getAttribute("serviceImplementation") }
    } ?: error("${serviceClass.name} is not declared as a $level service in plugin.xml")
    val constructor = Class.forName(declaration.getAttribute("serviceImplementation")).declaredConstructors.single { !it.isSynthetic }
    constructor.isAccessible = true
    return constructor.newInstance(*constructor.parameterTypes.map { argument(it) }.toTypedArray())
  }

  /** The value this container passes for a service constructor parameter of [type]. */
  protected open fun argument(type: Class<*>): Any =
    if (type == CoroutineScope::class.java) coroutineScope else error("A $level service cannot ask for $type")

  /** Creates the services declared with preload="true", as the IDE does when the container opens. */
  fun preloadServices() {
    PluginXml.services(level).filter { it.getAttribute("preload") == "true" }
      .forEach { getService(Class.forName(it.getAttribute("serviceImplementation"))) }
  }
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)
