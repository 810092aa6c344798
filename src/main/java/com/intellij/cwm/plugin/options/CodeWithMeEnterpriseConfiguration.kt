/*
 * Reads the enterprise settings from the application properties. The company name is read on each
 * access. The provisioner state is a one-value flow, evaluated each time it is collected.
 */
package com.intellij.cwm.plugin.options

import com.intellij.ide.util.PropertiesComponent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** The enterprise provisioning of Code With Me, from the settings. */
class CodeWithMeEnterpriseConfiguration {
  val companyName: String? get() = PropertiesComponent.getInstance().getValue(COMPANY_NAME_KEY)

  val provisionerState: Flow<CodeWithMeProvisionerState> = flow {
    val properties = PropertiesComponent.getInstance()
    val endpoint = properties.getValue(ENDPOINT_KEY)
    // An endpoint wins over the disabled flag: with both set the state is Enterprise, and with
    // neither it is Public.
    emit(when {
      endpoint != null -> CodeWithMeProvisionerState.Enterprise(endpoint)
      properties.getBoolean(DISABLED_KEY) -> CodeWithMeProvisionerState.Disabled
      else -> CodeWithMeProvisionerState.Public
    })
  }

  companion object {
    const val COMPANY_NAME_KEY = "codeWithMe.enterprise.companyName"
    const val ENDPOINT_KEY = "codeWithMe.enterprise.endpoint"
    const val DISABLED_KEY = "codeWithMe.disabled"
  }
}
