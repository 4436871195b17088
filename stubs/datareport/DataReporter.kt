// Stand-in for the analytics service: writes each event, its fields in order, as one log line.
package datareport

import android.util.Log

object DataReporter {
    fun report(vararg fields: String) {
        Log.i("DataReporter", fields.joinToString(","))
    }
}
