/*
 * Feeds a RecyclerView an effectively endless list that repeats eight age-group labels. The label
 * at full opacity is the one whose wrapped index matches the selected index, and every other label
 * is dimmed. The caller reports the centered adapter position through setCenterItemPosition.
 * getItemByIndex and getAgeGroupMark use the same modulo to turn a raw position into a label or a
 * NeutralAgeGroup mark.
 */
package com.cyrafen.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyrafen.R

class AgeGroupAdapter : RecyclerView.Adapter<AgeGroupAdapter.AgeGroupViewHolder>() {

    private val ageGroupList = ArrayList<String>()
    private var indexOfSelectedItem = -1
    private var lastSelectedFakePosition = -1

    init {
        setAgeGroup()
    }

    class AgeGroupViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvAgeGroup: TextView = view.findViewById(R.id.tv_age_group)
    }

    private fun setAgeGroup(){

        ageGroupList.add("1-8")
        ageGroupList.add("9-12")
        ageGroupList.add("13-17")
        ageGroupList.add("--")
        ageGroupList.add("18-25")
        ageGroupList.add("26-40")
        ageGroupList.add("41-64")
        ageGroupList.add("65+")

        // Starts with the "--" placeholder at index 3 selected.
        indexOfSelectedItem = 3
    }

    fun getItemByIndex(index: Int) : String {
        // Example: position 1000003 % 8 = 3, which gives "--".
        val realPosition = index % ageGroupList.size
        return ageGroupList[realPosition]
    }

    fun getAgeGroupMark(index: Int) : String {
        // The "--" placeholder falls through to else and yields an empty string.
        return when (ageGroupList[index % ageGroupList.size]) {
            "1-8" -> NeutralAgeGroup.A1_8
            "65+" -> NeutralAgeGroup.A65
            "9-12" -> NeutralAgeGroup.A9_12
            "13-17" -> NeutralAgeGroup.A13_17
            "18-25" -> NeutralAgeGroup.A18_25
            "26-40" -> NeutralAgeGroup.A26_40
            "41-64" -> NeutralAgeGroup.A41_64
            else -> ""
        }
    }

    fun setCenterItemPosition(position: Int){

        // -1 means no item is centered, so the highlight is cleared and the last centered position
        // is rebound so it dims.
        if(position == -1){

            if(indexOfSelectedItem != -1){
                indexOfSelectedItem = -1

                if(lastSelectedFakePosition != -1){
                    notifyItemChanged(lastSelectedFakePosition)
                }
            }
        }else{
            indexOfSelectedItem = position % ageGroupList.size
        }

        // Keeps the raw, unwrapped position because notifyItemChanged needs an adapter position,
        // not a label index.
        lastSelectedFakePosition = position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AgeGroupViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_age_group, parent, false)

        return AgeGroupViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: AgeGroupViewHolder,
        position: Int
    ) {

        val realPosition = position % ageGroupList.size
        holder.tvAgeGroup.text = ageGroupList[realPosition]

        // Compares wrapped indices, so every repeated copy of the selected label is shown at full
        // opacity.
        if(indexOfSelectedItem == realPosition){
            holder.tvAgeGroup.alpha = 1f
        }else{
            holder.tvAgeGroup.alpha = 0.5f
        }
    }

    // Effectively endless list; positions wrap around the age groups.
    override fun getItemCount() = Int.MAX_VALUE
}
