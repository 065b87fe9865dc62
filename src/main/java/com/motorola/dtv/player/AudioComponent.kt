/*
 * One audio stream of a service; language and text are filled in later.
 */
package com.motorola.dtv.player

data class AudioComponent(val serviceId: Int,
                          val componentTag: Int,
                          var languageCode: String,
                          var text: String)
