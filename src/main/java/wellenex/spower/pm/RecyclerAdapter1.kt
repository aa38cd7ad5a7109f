/*
 * Shows each JSON object in a JSONArray as one row with the device ID, serial number, a power
 * icon, and either the ADC value or an alarm. Tapping the row's button posts a SENDCOMMAND message
 * to the shared Handler. onCreateViewHolder inflates item_raw and gives every holder the same user
 * info and handler. onBindViewHolder then takes the object at that position and passes it to bind.
 * Because rows are recycled, bind must reset every visual state that an earlier item could have
 * changed.
 */
package wellenex.spower.pm

import android.graphics.Color
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject

/**
 * myList is read on every call rather than copied, so the row count and contents follow the
 * array's current state.
 */
class RecyclerAdapter1(

        private val myList: JSONArray,
        private val userInfo: cUserInfo,
        private val mHandler: Handler
    ) :
        RecyclerView.Adapter<RecyclerAdapter1.ViewHolder>() {

        override fun getItemCount(): Int {
            // An empty array shows no rows.
            return myList.length()
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // org.json throws JSONException if the element at this position is not an object.
            val bindItem: JSONObject = myList.getJSONObject(position)
            holder.bind(bindItem)
            // The tag lets anything holding the row view read the item that the row shows.
            holder.itemView.tag = bindItem
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ViewHolder {
            // attachToRoot is false because RecyclerView attaches the row itself; parent only
            // supplies layout params.
            val view: View =
                LayoutInflater.from(parent.context).inflate(R.layout.item_raw, parent, false)
            return ViewHolder(view, userInfo, mHandler)
        }

        class ViewHolder(v: View, userInfo: cUserInfo, handler :Handler) :
            RecyclerView.ViewHolder(v) {
            private var view: View = v
            private val UserInfo: cUserInfo = userInfo
            private val mHandler: Handler = handler
            // A reused row gets back the field's own look when its device has no alarm.
            private val defaultTextColors = v.findViewById<EditText>(R.id.et_newname).textColors
            /**
             * Both values are captured at construction, before any bind has recoloured the field.
             */
            private val defaultBackground = v.findViewById<EditText>(R.id.et_newname).background

            fun bind(item: JSONObject) {
                // Starts at -1 and stays there if PowerStatus is missing. The click listener
                // captures it and sends it as arg1; for example, a status equal to POWERSTATUS_OFF
                // makes it 0.
                var lastPowerStates: Int = -1

                var masterName = view.findViewById<TextView>(R.id.tv_mastername)
                masterName.text = item.getString("DeviceID")

                var commandNo = view.findViewById<TextView>(R.id.tv_commandno)

                commandNo.text = item.getString("SNo")
                // If PowerStatus is absent, getString throws and the icon, button label and
                // lastPowerStates are left as they were.
                try {
                    var PowerStatus = item.getString("PowerStatus")

                    if (PowerStatus == POWERSTATUS_ON)
                    {
                        view.findViewById<ImageView>(R.id.iv_onoff).setImageResource(R.drawable.power_on)
                        var commandName:Button = view.findViewById<Button>(R.id.bt_commandname)
                        commandName.text = " 끄기 호출"
                        lastPowerStates = 1
                    } else if (PowerStatus == POWERSTATUS_OFF) {
                        view.findViewById<ImageView>(R.id.iv_onoff).setImageResource(R.drawable.power_off)
                        var commandName:Button = view.findViewById<Button>(R.id.bt_commandname)
                        commandName.text = "켜기 호출"
                        lastPowerStates = 0
                    } else {
                        view.findViewById<ImageView>(R.id.iv_onoff).setImageResource(R.drawable.power_off)
                        var commandName:Button = view.findViewById<Button>(R.id.bt_commandname)
                        commandName.text = "연결 안됨"
                        lastPowerStates = 1
                    }
                } catch (ex: Exception) {

                }

                // ADCValue fills the name field, but an alarm below overwrites that text.
                try {
                    var newName = item.getString("ADCValue")
                    view.findViewById<EditText>(R.id.et_newname).setText(newName)
                } catch (ex: Exception){

                }
                try{
                    // getInt throws if IsCalled is missing or not numeric, so the colours are then
                    // left unchanged.
                    var isCalled = item.getInt("IsCalled")

                    if (isCalled == ALARM_WATERSINK) {
                        view.findViewById<EditText>(R.id.et_newname).setText("Alarm : WATERSINK")
                        view.findViewById<EditText>(R.id.et_newname).setTextColor(Color.CYAN)
                        view.findViewById<EditText>(R.id.et_newname).setBackgroundColor(Color.BLUE)
                    } else if (isCalled == ALARM_TEMPERATURE_L1) {
                        view.findViewById<EditText>(R.id.et_newname).setText("Alarm : TOO HOT")
                        view.findViewById<EditText>(R.id.et_newname).setTextColor(Color.WHITE)
                        view.findViewById<EditText>(R.id.et_newname).setBackgroundColor(Color.RED)
                    } else if (isCalled == ALARM_TEMPERATURE_L2) {
                        view.findViewById<EditText>(R.id.et_newname).setText("Alarm : Over 50'C")
                        view.findViewById<EditText>(R.id.et_newname).setTextColor(Color.CYAN)
                        view.findViewById<EditText>(R.id.et_newname).setBackgroundColor(Color.YELLOW)
                    } else {
                        view.findViewById<EditText>(R.id.et_newname).setTextColor(defaultTextColors)
                        view.findViewById<EditText>(R.id.et_newname).background = defaultBackground
                    }
                } catch (ex: Exception) {

                }
                var commandName:Button = view.findViewById<Button>(R.id.bt_commandname)

                // Each bind sets a new listener, which replaces the old one, so a reused row acts
                // on its current item.
                commandName.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        val mhandlerMsg = mHandler.obtainMessage()
                        mhandlerMsg.what = SENDCOMMAND
                        val mObject = JSONObject()
                        try {
                            val PowerStatus = item.getString("PowerStatus")
                            // The command is the opposite of the shown state: OFF sends "ON",
                            // while ON, an unknown value or a missing status sends "OFF".
                            if (PowerStatus == POWERSTATUS_OFF){
                                mObject.put("CommandString", "ON")
                            } else {
                                mObject.put("CommandString", "OFF")

                            }
                         } catch(ex: Exception) {
                            mObject.put("CommandString", "OFF")

                        }
                        // Without SNo the method returns early and the obtained message is never
                        // sent.
                        try {
                            item.getString("SNo")
                            mObject.put("SNo", item.getString("SNo") )
                            mObject.put("IsCalled", 11)
                        } catch(ex: Exception) {
                            return
                        }

                        mhandlerMsg.obj = mObject
                        // arg1 carries the state computed at bind time; it is not re-read at
                        // click.
                        mhandlerMsg.arg1 = lastPowerStates
                        mHandler.sendMessage(mhandlerMsg)
                    }
                })
            }
        }

}
