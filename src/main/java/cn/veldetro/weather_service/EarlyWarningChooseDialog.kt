/*
 * Shows a dialog listing early-warning items by their number, one line each. Tapping a row sends
 * the handler passed in a message with what code 2 and the item's url, then closes the dialog. The
 * cancel button only closes it. The caller's handler tells this choice apart by code 2.
 */
package cn.veldetro.weather_service

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

import cn.veldetro.weather_service.model.EWItem

/**
 * The list is indexed by ListView position in both the adapter and the click listener. The two
 * stay aligned only while the list is unchanged.
 */
class EarlyWarningChooseDialog(context: Context, val handler: Handler, val list: List<EWItem>): Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_ew_list_choose)
        findViewById<ListView>(R.id.list_view).adapter = object : BaseAdapter() {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                // simple_list_item_1 supplies the single TextView text1 that shows the item's
                // number.
                val mConvertView =
                    LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, null)
                mConvertView.findViewById<TextView>(android.R.id.text1).text =
                    list[position].number
                // A long number is kept to one line, so every row has the same height.
                mConvertView.findViewById<TextView>(android.R.id.text1).maxLines = 1
                return mConvertView
            }

            override fun getItem(position: Int): Any {
                return list[position]
            }

            // Ids are just positions. The click listener looks items up by position, not by id.
            override fun getItemId(position: Int): Long {
                return position.toLong()
            }

            override fun getCount(): Int {
                return list.size
            }

        }
        findViewById<TextView>(R.id.btn_cancel).setOnClickListener(Click(this))
        findViewById<ListView>(R.id.list_view).onItemClickListener = object :
            AdapterView.OnItemClickListener {
            // Sends the chosen warning's url to the handler
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // obtainMessage binds the message to this handler, so sendToTarget delivers it on
                // the handler's looper thread.
                val msg = handler.obtainMessage()
                msg.what = 2
                msg.obj = list[position].url
                msg.sendToTarget()
                dismiss()
            }

        }
    }

    /**
     * Holds the dialog so the cancel button's listener can dismiss it.
     */
    private class Click (private val dialog: EarlyWarningChooseDialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            dialog.dismiss()
        }

    }

}
