/*
 * Lets the user view and change a birth profile (gender, birth date and time, place of birth) and,
 * in report mode, a full name. When the fragment is given a user that has a profile, it fills the
 * form from that profile. Otherwise it first loads the profile from the server. In both cases it
 * loads the country and state options that the pickers need. The pickers write country, state,
 * city and location code straight into the held profile object, while date, time and name are read
 * from their text fields only when saving or sending. checkAndSave decides by mode whether to
 * update the server, hand the edited user to listener, or do both in that order.
 */
package com.welratec.android.profile

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.welratec.android.App
import com.welratec.android.R
import com.welratec.android.base.BaseRestFragment
import com.welratec.android.main.MainActivity
import com.welratec.android.rest.Api
import com.welratec.android.rest.pojo.response.tarot.CountryStateOption
import com.welratec.android.rest.pojo.response.user.FullUser
import com.welratec.android.rest.pojo.response.user.Profile
import com.welratec.android.utils.Const
import com.welratec.android.utils.DialogUtils
import com.welratec.android.utils.ErrorUtils
import com.welratec.android.utils.Utils
import com.welratec.android.views.CityPicker
import com.welratec.android.views.CountryPicker
import com.welratec.android.views.StatePicker

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.fragment_edit_profile.*

import retrofit2.HttpException

class EditProfileFragment : BaseRestFragment() {
   /**
    * Receives the edited user from sendDataForReport; when it is null, the report path still
    * changes the held user but nothing is told.
    */
   var listener:((FullUser) -> Unit)? = null
   private var handler: Handler? = null
   /**
    * Profile being edited; fillFields makes its profile non-null, so the picker callbacks, which
    * write through user?.profile, have an object to write into.
    */
   private var user: FullUser? = null
   private var countryStateOptions:ArrayList<CountryStateOption>? = null
   /**
    * Stays MODE_EDIT when no arguments are given; getInt also returns 0, which is MODE_EDIT, when
    * ARG_MODE is absent.
    */
   private var mode = MODE_EDIT

   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)

      Log.d(TAG, "onCreate: start")
      handler = Handler()
      arguments?.let {
         // A passed-in user is used as is; whether it already has a profile decides in
         // onViewCreated if the server copy is fetched.
         val profile = it.getSerializable(ARG_USER)
         if (profile != null) {
            Log.d(TAG, "onCreate: MODE_REPORT")
            user = profile as FullUser
         }
         mode = it.getInt(ARG_MODE)
      }
   }

   override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
      return inflater.inflate(R.layout.fragment_edit_profile, container, false)
   }

   override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
      super.onViewCreated(view, savedInstanceState)
      initListeners()
      // Without a stored profile, both the profile and the options are fetched and the form fills
      // when the profile arrives; with one, the form fills at once and only the options are
      // fetched.
      if (user?.profile == null) {
         requestData(false)
      } else {
         requestData(true)
         fillFields(user!!)
      }

   }

   private fun setupGenderPicker(gender :String) {
      genderPicker.setLeftText(getString(R.string.male))
      genderPicker.setRightText(getString(R.string.female))
      // Any value other than exactly "male", including null or "Male", selects the second tab.
      genderPicker.selectTab(if (gender == "male") 0 else 1)
   }

   override fun onDestroy() {
      handler?.removeCallbacksAndMessages(null)
      super.onDestroy()
   }

   /**
    * Each request's callbacks hide the blocking progress, so it goes away as soon as either
    * request ends, even while the other is still running.
    */
   internal fun requestData(onlyOptions: Boolean) {
      (activity as? MainActivity)?.showProgressBlocking(true)
      if (!onlyOptions) {
         disposables.add(
            Api.getInstance().user().nonPsychicProfile
                  .subscribeOn(Schedulers.io())
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribe({
                     (activity as? MainActivity)?.showProgressBlocking(false)
                     user = it
                     fillFields(it)
                     // Makes the fragment visible through a transaction once the loaded profile is
                     // in the form.
                     fragmentManager?.beginTransaction()?.show(this)?.commit()
                  }, {
                     (activity as? MainActivity)?.showProgressBlocking(false)
                     Log.d(TAG, "requestData: error1 " + it.message)
                     // Without the stored profile the form would save blanks over it, so it closes.
                     DialogUtils.infoDialog(context, it.message ?: getString(R.string.unknown_error), R.string.error)
                     fragmentManager?.popBackStack()
                  })
         )
      }

      disposables.add(
         Api.getInstance().tarot().countryStateOptions()
               .subscribeOn(Schedulers.io())
               .observeOn(AndroidSchedulers.mainThread())
               .subscribe({
                  (activity as? MainActivity)?.showProgressBlocking(false)
                  // Kept for the country and state pickers; until this arrives the state picker
                  // lists nothing.
                  countryStateOptions = ArrayList(it)
               }, {
                  (activity as? MainActivity)?.showProgressBlocking(false)
                  Log.d(TAG, "requestData: error2 " + it.message)
                  // Only this exact message triggers the retry dialog, which repeats the same
                  // request mode; other errors are shown.
                  if(it.message != null && it.message == Const.MESSAGE_NO_CONNECTION){
                     App.getInstance().showNoConnectionDialog(Action { requestData(onlyOptions) }, null, context)
                  } else {
                     DialogUtils.infoDialog(context, it.message ?: getString(R.string.unknown_error), R.string.error)
                  }
               })
      )
   }

   private fun fillFields(profile: FullUser) {
      Log.d(TAG, "fillFields: start mode = $mode")
      // A user without a profile gets an empty Profile here, so every field below reads as null or
      // empty.
      val innerProfile = profile.profile?: Profile()
      //0 - male, 1 - female
      val gender = innerProfile.gender
      setupGenderPicker(gender)
      val date = innerProfile.birthDate
      etDateOfBirth.setText(date)

      val timeBirth = innerProfile.birthTime
      Log.d(TAG, "fillFields: timeBirth = $timeBirth")
      // The stored time is 24-hour and shown as 12-hour: "14:30" becomes "02:30 PM" under an
      // English default locale; an empty, null or unparseable value shows as an empty field.
      val time = if ("" == timeBirth || timeBirth == null) {
         ""
      } else {
         try {
            TIME_FORMAT_12.format(TIME_FORMAT_24.parse(timeBirth))
            .apply {
               Log.d(TAG, "fillFields: time1 = $this")
            }
         } catch (e:ParseException){
            ""
            .apply {
               Log.d(TAG, "fillFields: e = ${e.message}")
            }
         }
      }
      Log.d(TAG, "fillFields: time = $time")
      etTimeOfBirth.setText(time)

      // For a US entry birthCountry holds the state name, so it fills the state field and the
      // country field shows the fixed US name; saveProfile reverses this by reading the state
      // field while it is visible.
      if (innerProfile.countryISO?.startsWith("US", true) == true) {
         etCountryOfBirth.setText(US_COUNTRY_NAME)
         containerStateEdit.visibility = View.VISIBLE
         etStateOfBirth.setText(innerProfile.birthCountry)
      } else {
         containerStateEdit.visibility = View.GONE
         etCountryOfBirth.setText(innerProfile.birthCountry)
      }

      etCityOfBirth.setText(innerProfile.birthCity)
      // Makes user.profile the same object that the pickers, saveProfile and sendDataForReport
      // later change.
      this.user?.profile = innerProfile

      // Only report mode shows the name field, so only there do hasMissingFields and the
      // missing-data message require a name.
      if (mode == MODE_REPORT) {
         tvTitle.setText(R.string.title_profile_for_report)
         tvSubtitle.apply {
            setText(R.string.subtitle_profile_for_report)
            setTextColor(ContextCompat.getColor(context, R.color.red_D0021B))
            setTypeface(typeface, Typeface.BOLD)
         }
         etName.apply {
            visibility = View.VISIBLE
            setText(profile.user?.name)
         }
      }
   }

   private fun initListeners() {
      etDateOfBirth.setClickToEditText {startDatePicker()}
      etTimeOfBirth.setClickToEditText {startTimePicker()}
      etCountryOfBirth.setClickToEditText {startCountryPicker()}
      etStateOfBirth.setClickToEditText {startStatePicker()}
      etCityOfBirth.setClickToEditText { startCityPicker() }

      // Returning false leaves the Done action to the default handling as well.
      etCityOfBirth.setOnEditorActionListener { _, actionId, _ ->
         when (actionId) {
            EditorInfo.IME_ACTION_DONE -> {
               // checkAndSave runs only through ErrorUtils.checkInternetConnection, both here and
               // for the save button.
               ErrorUtils.checkInternetConnection(Action { checkAndSave() }, context)
            }
         }
         false
      }
      btnSave.setOnClickListener { ErrorUtils.checkInternetConnection(Action { checkAndSave() }, context) }
      dontKnowTimeSwitch.setOnCheckedChangeListener{button, isChecked ->
         Utils.hideKeyboard(context, button)
         if (isChecked) {
            val calendar = Calendar.getInstance()
            // Year, month and day are placeholders; only hour and minute reach formatTime, giving
            // "12:00 PM" under an English locale. Unchecking the switch leaves the text as it is.
            calendar.set(0,0,0,12,0)
            etTimeOfBirth.setText(formatTime(calendar))
         }
      }
      btnClose.setOnClickListener { fragmentManager?.popBackStack() }
   }

   private fun startTimePicker() {
      // While the unknown-time switch is on, the picker does not open, so the fixed noon value
      // stays.
      if (!dontKnowTimeSwitch.isChecked) {
         val timeSetListener = TimePickerDialog.OnTimeSetListener { _, hour, minutes ->
            val calendar = Calendar.getInstance()
            calendar.set(0,0,0,hour,minutes)
            etTimeOfBirth.setText(formatTime(calendar))
         }
         // Opens at 00:00 in 12-hour style.
         TimePickerDialog(context, timeSetListener, 0, 0, false).show()
      }
   }

   private fun startDatePicker() {
      context?.let {
         val dateSetListener  = DatePickerDialog.OnDateSetListener { _, year, month, day ->
            val calendar = Calendar.getInstance()
            calendar.set(year, month, day)
            // Calendar months are zero-based but the pattern prints them one-based: year 1990,
            // month 0, day 5 gives "1990-01-05".
            etDateOfBirth.setText(formatDate(calendar))
         }
         // Opens at 1 January 1990, since month 0 is January.
         DatePickerDialog(it, dateSetListener, 1990, 0, 1).show()
      }
   }

   private fun startCountryPicker() {
      Log.d(TAG, "initCountryPicker: ")
      val picker = CountryPicker.newInstance(countryStateOptions)
      picker.countryListener = {
         if (etCountryOfBirth.text.toString() != it.name) {
            etStateOfBirth.setText("")
            etCityOfBirth.setText("")
            // The old country's ISO no longer holds; the state picker or the option below sets it.
            user?.profile?.countryISO = null
         }
         etCountryOfBirth.setText(it.name)
         user?.profile?.apply {
            // An option with a null value is the country that is split into states. Picking it
            // only shows the state field and leaves birthCountry and countryISO to the state
            // picker. Any other option sets both and hides the state field.
            if (it.value == null) {
               containerStateEdit.visibility = View.VISIBLE
            } else {
               birthCountry = it.name
               countryISO = it.value
               containerStateEdit.visibility = View.GONE
            }
         }
      }
      picker.show(fragmentManager!!, null)
   }

   private fun startStatePicker() {
      Log.d(TAG, "initCountryPicker: ")
      // Checks only that the country text is filled, not which country it is.
      if (etCountryOfBirth.text.toString().isEmpty()) {
         Log.d(TAG, "startCityPicker: countryISO == null")
         DialogUtils.infoDialog(context, getString(R.string.dialog_message_country_first))
      } else {
         // Lists the states of the entry with a null value; while the options have not loaded the
         // list is empty.
         val options = countryStateOptions?.filter{it.value == null}?.get(0)?.states ?: listOf()
         val picker = StatePicker.newInstance(ArrayList(options))
         picker.stateListener = {
            Log.d(TAG, "startStatePicker: stateListener1")
            if (etStateOfBirth.text.toString() != it.name) {
               // A new state clears the city chosen under the old one.
               etCityOfBirth.setText("")
            }
            etStateOfBirth.setText(it.name)
            user?.profile?.apply {
               Log.d(TAG, "startStatePicker: stateListener2")
               // The state's name and value replace the country's, so for a state countryISO holds
               // the state's value, and that value is what the city picker is created with.
               birthCountry = it.name
               countryISO = it.value
            }
         }
         picker.show(fragmentManager!!, null)
      }
   }

   private fun startCityPicker() {
      val up = user?.profile
      // countryISO stays null until a country without states or a state is picked, or when the
      // loaded profile lacks it; the message asks for the state when the country field shows the
      // US name.
      if(up?.countryISO == null){
         Log.d(TAG, "startCityPicker: countryISO == null")
         DialogUtils.infoDialog(context, getString(if(etCountryOfBirth.text.toString() == US_COUNTRY_NAME){R.string.dialog_message_state_first} else {R.string.dialog_message_country_first}))
      } else {
         // up is captured, so the chosen city is written into the profile object that was held
         // when the picker opened.
         CityPicker.newInstance(up.countryISO!!).apply {
            cityListener = {
               this@EditProfileFragment.etCityOfBirth.setText(it.nameWithRegion)
               up.apply {
                  birthCity = it.nameWithRegion
                  locationCode = it.locationCode
               }
            }
         }.show(fragmentManager!!, null)
      }
   }

   private fun hasMissingFields(): Boolean{
      // Birth time and the state field are not checked here.
      return etDateOfBirth.text.toString().length == 0
            || etCountryOfBirth.text.toString().isEmpty()
            || etCityOfBirth.text.toString().isEmpty()
            || (mode == MODE_REPORT && etName.text.toString().isEmpty())

   }

   private fun notCompletedProfileMessage(): String{
      // Uses the same conditions as hasMissingFields, listing each missing item on its own line
      // after the header and a blank line.
      return StringBuilder()
            .append(getString(R.string.msg_dialog_chat))
            .append("\n")
            .append("\n")
            .apply {
               if (etDateOfBirth.text.toString().isEmpty()) append(getString(R.string.date_birth)).append("\n")
               if (etCountryOfBirth.text.toString().isEmpty()) append(getString(R.string.country_birth)).append("\n")
               if (etCityOfBirth.text.toString().isEmpty()) append(getString(R.string.city_birth)).append("\n")
               if (mode == MODE_REPORT && etName.text.toString().isEmpty()) append(getString(R.string.first_and_last_name)).append("\n")
            }
            .toString()
   }

   private fun saveProfile(callback: (() -> Unit)? = null) {
      val date = etDateOfBirth.text.toString()
      val timeString:String = etTimeOfBirth.text.toString()
      // Reverses the display conversion: "02:30 PM" becomes "14:30"; an empty or unreadable field
      // gives "".
      val time24 = try {
         TIME_FORMAT_24.format(TIME_FORMAT_12.parse(timeString))
      } catch (e:ParseException){
         e.printStackTrace()
         ""
      }
      Log.d(TAG, "saveProfile: time24 = $time24")
      // While the state field is shown, its text is what gets stored as birthCountry.
      val country = if (containerStateEdit.visibility == View.VISIBLE) {
         etStateOfBirth.text.toString()
      } else {
         etCountryOfBirth.text.toString()
      }
      val city = etCityOfBirth.text.toString()
      // Without a held profile, a new empty one is sent, carrying only the fields set below.
      val profile = user?.profile ?: Profile()
      profile.gender = if (genderPicker.selectedTab == 0) "male" else "female"
      // Empty fields leave stored values untouched, with two exceptions: a non-empty time that
      // fails to parse stores "", and the city is written, even when empty, whenever a country is
      // present.
      if (date.isNotEmpty())
         profile.birthDate = date
      if (timeString.isNotEmpty())
         profile.birthTime = time24
      if (country.isNotEmpty()) {
         profile.birthCountry = country
      }
      if (city.isNotEmpty() || country.isNotEmpty()) profile.birthCity = city

      disposables.add(Api.getInstance()
            .user().updateUser(profile)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ _ ->
               if (!isDetached) {
                  showChangesDialog()
               }
               // The callback runs after success and failure alike, so in the save-then-send path
               // the report data goes to listener however the update ends.
               callback?.invoke()
            }, {
               callback?.invoke()
               // HTTP errors get a fixed message; other failures show their own message.
               if(it is HttpException){
                 DialogUtils.infoDialog(context, getString(R.string.edit_profile_error_message), R.string.edit_profile_error_title)
               } else {
                 DialogUtils.infoDialog(context, it.message ?: getString(R.string.unknown_error), R.string.error)
               }
            })
      )
   }

   internal fun checkAndSave() {
      // Order matters here. MODE_EDIT saves without checking required fields. Other modes must
      // pass the hasMissingFields check first. MODE_REPORT only sends the data, and any other mode
      // saves and then sends.
      when {
         mode == MODE_EDIT -> saveProfile()
         hasMissingFields() -> {
            DialogUtils.infoDialog(context, notCompletedProfileMessage(), R.string.missing_birth_data)
         }
         mode == MODE_REPORT -> sendDataForReport()
         else -> saveProfile({ sendDataForReport()
         })
      }
   }

   private fun sendDataForReport() {
      Log.d(TAG, "sendDataForReport: listener =" + listener)
      val fullName = etName.text.toString()
      // The last space-separated word becomes lastName and the rest becomes name. For "Ann Marie
      // Smith", lastIndex is 14 and lastName has length 5, so substring(0, 9) gives "Ann Marie". A
      // single word stays whole in name, with lastName null.
      val names = fullName.split(" ")
      val lastName = if (names.size > 1) names.last() else null
      val name = lastName?.let {
         fullName.substring(0, fullName.lastIndex - lastName.length)
      }?:fullName
      val date = etDateOfBirth.text.toString()
      val timeString:String = etTimeOfBirth.text.toString()
      val time24 = try {
         TIME_FORMAT_24.format(TIME_FORMAT_12.parse(timeString))
      } catch (e:ParseException){
         e.printStackTrace()
         ""
      }
      Log.d(TAG, "saveProfile: time24 = $time24")
      // Country, state, city and location code are already in the profile from the pickers; only
      // gender, date, time and name are copied here. Nothing happens when no user is held.
      user?.let {
         val profile = it.profile ?: Profile()
         profile.gender = if (genderPicker.selectedTab == 0) "male" else "female"
         if (date.isNotEmpty())
            profile.birthDate = date
         if (timeString.isNotEmpty())
            profile.birthTime = time24
         it.user?.name = name
         it.user?.lastName = lastName
         it.profile = profile
         listener?.invoke(it)
      }
   }

   private fun showChangesDialog(){
      context?.let {
         // Pressing OK leaves the screen by popping the back stack.
         AlertDialog.Builder(it)
               .setTitle(ErrorUtils.changeFont(getString(R.string.birth_profile), it, Const.MEDIUM_FONT))
               .setMessage(ErrorUtils.changeFont(getString(R.string.birth_profile_changes_saved), it, Const.LIGHT_FONT))
               .setPositiveButton(ErrorUtils.changeFont(getString(android.R.string.ok), it, Const.BOLD_FONT), {_, _ ->
                  fragmentManager?.popBackStack()
               }).create().show()
      }
   }

   private fun handleRetrofitError(error: Throwable) {
      Log.d(TAG, "handleRetrofitError: error $error")
      Log.d(TAG, "handleRetrofitError: error ${error.message}")
      Log.d(TAG, "handleRetrofitError: error ${error.javaClass}")
      val httpError = error as HttpException
      if (httpError.response()?.errorBody() != null) {
         try {
            val errorResponse = ErrorUtils.errorParser(error)
            DialogUtils.infoDialog(context, errorResponse.info, R.string.error)
         } catch (e: Exception) {
            Utils.showAlertDialog(getString(R.string.error), httpError.message(), context)
            Log.e(TAG, "handleRetrofitError: ", error)
         }
      }
   }

   private fun formatDate(date: Calendar): String {
      return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date.time)
   }

   private fun formatTime(date: Calendar): String {
      // Same pattern as TIME_FORMAT_12, so saveProfile can parse back what the time picker and the
      // switch write.
      return SimpleDateFormat("hh:mm a", Locale.getDefault()).format(date.time)
   }

   private fun EditText.setClickToEditText(click: () -> Unit) {
      // Both a click and gaining focus open the picker, so reaching the field by focus alone still
      // shows it; the keyboard is hidden after each.
      setOnClickListener {
         click()
         Utils.hideKeyboard(this@EditProfileFragment.context, it)
      }
      setOnFocusChangeListener { view, hasFocus ->
         if (hasFocus) {
            click()
            Utils.hideKeyboard(this@EditProfileFragment.context, view)
         }
      }
   }

   companion object {
      const val MODE_EDIT = 0
      const val MODE_REPORT = 1
      private const val ARG_USER = "ARG_USER"
      private const val ARG_MODE = "ARG_MODE"
      private const val US_COUNTRY_NAME = "United States"
      /**
       * Shared formatters in the default locale; the AM/PM markers that fillFields writes must
       * match those that saveProfile and sendDataForReport parse.
       */
      private val TIME_FORMAT_24 = SimpleDateFormat("HH:mm", Locale.getDefault())
      private val TIME_FORMAT_12 = SimpleDateFormat("hh:mm a", Locale.getDefault())

      /**
       * Mode defaults to MODE_REPORT; the user is stored in the arguments bundle and read back in
       * onCreate.
       */
      fun newInstance(profile:FullUser, mode: Int = MODE_REPORT) =
         EditProfileFragment().apply {
            arguments = Bundle().apply {
               putSerializable(ARG_USER, profile)
               putInt(ARG_MODE, mode)
            }
         }
   }
}
