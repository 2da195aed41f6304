/*
 * Holds the license module's parameter constants and its message catalog. The five constants are
 * each computed once at class initialization by a call to k. IMessagesList declares one method per
 * text, each annotated with its default English wording. Its Messages field holds the single
 * implementation built by LocalizableFactory, and getMessages returns that instance.
 */
package com._1c.license.activator.ring;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

/**
 * Параметры по умолчанию.
 */
abstract class LicenseDefaultProps
{

	/**
	 * Each constant is set once when the class initializes, in declaration order, and is not
	 * changed afterwards.
	 */
	public static final String PIN_PARAM = GenerateLicenseCommand$RemoveLicenseCommand.k("");

	public static final String REQUEST_PARAM = GenerateLicenseCommand$RemoveLicenseCommand.k("");

	public static final String LICENSE_PARAM = GenerateLicenseCommand$RemoveLicenseCommand.k("");

	public static final String LICENSE_NAME_PARAM = GenerateLicenseCommand$RemoveLicenseCommand.k("");

	public static final String SIGN_PUBLIC_KEY = GenerateLicenseCommand$RemoveLicenseCommand.k("");

	/**
	 * Returns the shared instance created when IMessagesList initialized, so every caller gets the
	 * same object.
	 */
	public static IMessagesList getMessages()
	{
		return IMessagesList.Messages;
	}

	/**
	 * Не позволяем создавать экземпляры класса
	 */
	private LicenseDefaultProps()
	{

	}

	/**
	 * The interface is marked Localizable and passed to LocalizableFactory, which builds the
	 * object stored in Messages.
	 */
	@Localizable
	interface IMessagesList
	{

		/**
		 * Created once when the interface initializes; the cast assumes that create returns an
		 * implementation of IMessagesList.
		 */
		IMessagesList Messages = (IMessagesList) LocalizableFactory.create(IMessagesList.class);

		/**
		 * Texts for getting a license response file: the success message and the command
		 * description.
		 */
		@DefaultString("License response file downloaded.")
		String response_ok();

		@DefaultString("Gets a license response file from the Licensing Center using a license request file.")
		String description_acquire();

		@DefaultString("License acquired.")
		String license_received();

		@DefaultString("License added to the storage.")
		String license_added();

		@DefaultString("Gets a license from the Licensing Center.")
		String description_activate();

		/**
		 * The _short methods give brief field labels, while the methods from firstname onward give
		 * full descriptions of the same owner and address fields.
		 */
		@DefaultString("First name")
		String firstname_short();

		@DefaultString("Middle name")
		String middlename_short();

		@DefaultString("Last name")
		String lastname_short();

		@DefaultString("Email")
		String email_short();

		@DefaultString("Company")
		String enterprise_short();

		@DefaultString("Country")
		String country_short();

		@DefaultString("ZIP code")
		String zipCode_short();

		@DefaultString("Region/area")
		String state_short();

		@DefaultString("District")
		String area_short();

		@DefaultString("Town")
		String town_short();

		@DefaultString("Street")
		String street_short();

		@DefaultString("House")
		String house_short();

		@DefaultString("Building")
		String building_short();

		@DefaultString("Apartment/office")
		String apartment_short();

		/**
		 * Paired by name with the short labels above, so firstname goes with firstname_short,
		 * lastname with lastname_short, and so on.
		 */
		@DefaultString("First name of the license owner.")
		String firstname();

		@DefaultString("Middle name of the license owner.")
		String middlename();

		@DefaultString("Last name of the license owner.")
		String lastname();

		@DefaultString("Email.")
		String email();

		@DefaultString("Company.")
		String enterprise();

		@DefaultString("Country.")
		String country();

		@DefaultString("ZIP code.")
		String zipCode();

		@DefaultString("Region, republic, territory, state, area, province, prefecture, or county.")
		String state();

		@DefaultString("District, region, county, or province.")
		String area();

		@DefaultString("Town")
		String town();

		@DefaultString("Street, lane, avenue, road, boulevard, square, or line.")
		String street();

		@DefaultString("House, building, block, or property.")
		String house();

		@DefaultString("Building or section.")
		String building();

		@DefaultString("Apartment, office, room, suite.")
		String apartment();

		/**
		 * The serial pair follows the same pattern of a short label plus a full description.
		 */
		@DefaultString("Distribution kit registration number")
		String serial_short();

		@DefaultString("Distribution kit registration number.")
		String serial();

		/**
		 * Describes the old PIN code, which the text says is required to recover a license.
		 */
		@DefaultString("Old PIN code. It is required for license recovery.")
		String previousPin();

		/**
		 * Command descriptions for generating, getting and adding a license file.
		 */
		@DefaultString("Generates a license based on a license request file and license response file.")
		String description_generate();

		@DefaultString("Gets a license file.")
		String description_get();

		@DefaultString("Adds a license file to the storage.")
		String description_put();

		/**
		 * Descriptions of the path options for the request, response and license files.
		 */
		@DefaultString("Full path to license request file.")
		String file_request();

		@DefaultString("Full path to license response file.")
		String file_response();

		@DefaultString("Full path to license file.")
		String file_license();

		@DefaultString("Gets product details and license details.")
		String description_info();

		/**
		 * Headings and labels used when showing owner details, product details and license dates.
		 */
		@DefaultString("Owner details:")
		String customer_info();

		@DefaultString("Product details:")
		String box_info();

		@DefaultString("Description")
		String descr();

		@DefaultString("License generation date")
		String release_date();

		@DefaultString("Product code")
		String code();

		/**
		 * Description of the whole module, read by LicenseActivatorModule.getShortDescription
		 * through its messages call site.
		 */
		@DefaultString("License management utility.")
		String description_module();

		@DefaultString("Displays the list of stored licenses.")
		String description_list();

		@DefaultString("License request file generated.")
		String prepare_ok();

		@DefaultString("Prepares a license request file for sending to the Licensing Center.")
		String description_prepare();

		/**
		 * The {0} placeholder lines up with the licenseName argument, in the same way for the
		 * removed and not removed texts.
		 */
		@DefaultString("License \"{0}\" removed from the storage.")
		String license_removed(String licenseName);

		@DefaultString("License \"{0}\" is not removed from the storage.")
		String license_not_removed(String licenseName);

		@DefaultString("Removes a license from the storage.")
		String description_remove();

		@DefaultString("Name of the license.")
		String license_name();

		@DefaultString("Remove all the licenses for the specified name.")
		String remove_all();

		@DefaultString("Failed to get the data")
		String get_data_error();

		@DefaultString("License not found.")
		String license_not_found();

		/**
		 * license_correct names the checked license, while license_unknow_correct is the same
		 * message with no name.
		 */
		@DefaultString("License check passed for the following license: \"{0}\".")
		String license_correct(String licenseName);

		@DefaultString("License check passed for the following license.")
		String license_unknow_correct();

		@DefaultString("The input data is not a license.")
		String license_incorrect();

		/**
		 * Each takes one hardware description through {0}, one text for added hardware and one for
		 * removed hardware.
		 */
		@DefaultString("Hardware added: {0}")
		String added(String hardware);

		@DefaultString("Hardware removed: {0}")
		String removed(String hardware);

		@DefaultString("The license is not specified.")
		String license_not_set();

		@DefaultString("Performs a license check.")
		String description_validate();

		@DefaultString("License storage directory.")
		String path();

		/**
		 * Error texts, one for each failing operation, from the signature check and activation
		 * through to the validate command.
		 */
		@DefaultString("License digital signature error.")
		String digest_error();

		@DefaultString("License activation error.")
		String activate_exception();

		@DefaultString("Cannot get license response file from the Licensing Center.")
		String acquire_exception();

		@DefaultString("generate exception")
		String generate_exception();

		@DefaultString("Cannot generate license file.")
		String get_exception();

		@DefaultString("Cannot get license details.")
		String info_exception();

		@DefaultString("Cannot get the list of stored licenses.")
		String list_exception();

		@DefaultString("Cannot generate license request file.")
		String prepare_exception();

		@DefaultString("Cannot add license file to the  storage.")
		String put_exception();

		@DefaultString("Cannot remove license file from the storage.")
		String remove_exception();

		@DefaultString("License check failed.")
		String validate_exception();

		/**
		 * Both take a description in {0} and append a note that input is awaited when the value is
		 * not given.
		 */
		@DefaultString("{0} If not specified, the system will wait for license content.")
		String maybe_system_in_license(String text);

		@DefaultString("{0} If not specified, the system will wait for request file content.")
		String maybe_system_in_request_file(String text);

		/**
		 * Prompt and option texts for reading a PIN code or other content when no value was
		 * supplied.
		 */
		@DefaultString("PIN code. If not specified, the system will wait for PIN code.")
		String maybe_system_in_pin();

		@DefaultString("Enter PIN code: ")
		String in_wait_pin();

		@DefaultString("Waiting for user input: ")
		String waiting_system_in();

		/**
		 * Two placeholders: {0} takes the description text and {1} the option name, in the order
		 * of the parameters.
		 */
		@DefaultString("{0} If the \"{1}\" option is not set, the command will wait for user input.")
		String use_system_in(String text, String option);

		/**
		 * Describes whether hardware data from the system is checked; the default wording says it
		 * is not checked.
		 */
		@DefaultString("Indicates whether hardware data received from the system should be checked. By default data is not checked.")
		String validate();

	}

}
