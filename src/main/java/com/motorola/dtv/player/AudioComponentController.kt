/*
 * Joins each service's audio streams with the EIT audio descriptors for that service so listeners
 * can show language and text per stream. Stream lists arrive through onListUpdated and descriptor
 * lists through addAudioList, and whichever arrives second for a service id triggers
 * processAudioNames to merge them. Listeners are notified when the current service is set, or when
 * a merge or stream list concerns the current service. Construction registers this object with
 * ChannelController, and destroy unregisters it.
 */
package com.motorola.dtv.player

import com.motorola.dtv.isdbt.si.descriptor.AudioComponentDescriptor
import com.motorola.dtv.player.service.Service
import com.motorola.dtv.player.service.ServiceListListener
import com.motorola.dtv.util.Logger
import com.motorola.dtv.util.Logger.d

/***
 * This controller relates the loaded services and the audio descriptors from EIT to show information
 * about the audio streams for a service.
 */
class AudioComponentController: ServiceListListener {

    companion object{
        private val TAG = Logger.getTag()
    }

    private var currentService: Service? = null
    private val listeners = ArrayList<AudioComponentListener>()
    /**
     * Service id to component tag to the descriptor-derived component; only the first descriptor
     * list per service is stored.
     */
    private val descriptorsAudioMap = LinkedHashMap<Int, MutableMap<Int, AudioComponent>>()
    /**
     * Service id to stream components in stream order; these are the objects returned to callers
     * and updated in place.
     */
    private val audioMap = LinkedHashMap<Int, List<AudioComponent>>()

    init {
        ChannelController.getInstance().setServiceListListener(this)
    }

    override fun onListUpdated(services: List<Service>) {
        services.forEach {service ->
            if(!audioMap.containsKey(service.serviceID)){
                // Runs only for ids not yet seen, so a later list for the same service leaves its
                // components unchanged.
                val newList = ArrayList<AudioComponent>()
                val audioStreams = service.audioStreams
                audioStreams.forEach { audio ->
                    val audioComponent = AudioComponent(service.serviceID, audio.componentTag, "", "")
                    newList.add(audioComponent)
                    d(TAG) {"Service: $audioComponent"}
                }
                audioMap[service.serviceID] = newList
                if(descriptorsAudioMap.containsKey(service.serviceID)){
                    processAudioNames(service.serviceID)
                }
                if(service.serviceID == currentService?.serviceID){
                    notifyListeners()
                }
            }
        }
    }

    fun addAudioList(serviceId: Int, descriptorList: List<AudioComponentDescriptor>){
        if(!descriptorsAudioMap.containsKey(serviceId)){
            val descriptors = LinkedHashMap<Int, AudioComponent>()
            descriptorList.forEach { descriptor ->
                val audioComponent = AudioComponent(serviceId, descriptor.componentTag, descriptor.languageCode, descriptor.text)
                // Keyed by tag, so a repeated tag keeps the last descriptor.
                descriptors[audioComponent.componentTag] = audioComponent
                d(TAG) {"EIT: $audioComponent"}
            }
            descriptorsAudioMap[serviceId] = descriptors
            if(audioMap.containsKey(serviceId)){
                processAudioNames(serviceId)
                if(serviceId == currentService?.serviceID){
                    notifyListeners()
                }
            }
        }
    }

    @Synchronized
    fun addListener(listener: AudioComponentListener) {
        listeners.add(listener)
    }

    @Synchronized
    fun removeListener(listener: AudioComponentListener) {
        listeners.remove(listener)
    }

    fun setCurrentService(currentService: Service) {
        this.currentService = currentService
        notifyListeners()
    }

    fun getAudioComponents(): List<AudioComponent> {
        // No current service or no stream list yields an empty list.
        return currentService?.let {
            return@let audioMap[it.serviceID]
        } ?: ArrayList()
    }

    fun hasAudioOptions(): Boolean{
        return getAudioComponents().size > 1
    }

    fun destroy(){
        ChannelController.getInstance().removeServiceListListener(this)
    }

    /**
     * Copies language and text by matching componentTag; e.g. streams tagged 16 and 17 with a
     * descriptor only for 16 leave 17 with empty strings.
     */
    private fun processAudioNames(serviceId: Int){
        audioMap[serviceId]?.let { list ->
            list.forEach { component ->
                descriptorsAudioMap[serviceId]?.get(component.componentTag)?.let { audioComponent ->
                    component.languageCode = audioComponent.languageCode
                    component.text = audioComponent.text
                }
            }
        }
    }

    /**
     * Shares the monitor with addListener and removeListener, so the list is not changed while it
     * is iterated.
     */
    @Synchronized
    private fun notifyListeners() {
        listeners.forEach { listener ->
            listener.onAudioListChanged()
        }
    }
}
