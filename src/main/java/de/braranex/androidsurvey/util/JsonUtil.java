/*
 * Provides sample survey form definitions as JSON text, either written out as string literals or
 * produced by serializing arrays of Component objects with Gson. Each getComponentsFor method
 * builds a small set of components of one type. Their key, label, description and validation
 * change step by step, so the bare, labelled, required and not-required cases appear side by side.
 * getJsonForTextFieldTest builds a literal header, one such set joined through join, and a closing
 * brace, while its return value is a larger literal with its own component list. Every member is
 * static and every field is a constant, so there is no shared mutable state and no required call
 * order.
 */
package de.braranex.androidsurvey.util;

import com.androidadvance.androidsurvey.models.Validate;
import com.androidadvance.androidsurvey.models.component.Component;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import de.braranex.androidsurvey.questionview.QuestionView;

/**
 * No constructor is declared, so Java supplies a public no-argument one, but nothing here needs an
 * instance: every field and method is static, and the three fields are constant expressions built
 * only from string literals.
 */
public class JsonUtil
{

	public static final String COMMA = ",";
	/**
	 * Holds one textfield component object with a label, a description, a prefix and a suffix, a
	 * validate block with required set to true, key "textField" and type "textfield". The text
	 * ends with a closing brace, a comma and a newline, so it is not a JSON document on its own.
	 * It only parses once it is placed inside an array ahead of another element. Its fields match
	 * the Text Field entry inside json below.
	 */
	public static final String JSON_COMPONENT_TEXTFIELD = "" +
			"        {\n" +
			"            \"label\": \"Text Field\",\n" +
			"            \"description\": \"This is the description of the text field\",\n" +
			"            \"prefix\": \"pref\",\n" +
			"            \"suffix\": \"suf\",\n" +
			"            \"tableView\": true,\n" +
			"            \"validate\": {\n" +
			"                \"required\": true\n" +
			"            },\n" +
			"            \"key\": \"textField\",\n" +
			"            \"type\": \"textfield\",\n" +
			"            \"input\": true\n" +
			"        },\n" +
			"";

	/**
	 * A complete form as one top-level object with display, settings and a components array
	 * covering radio, fieldset, datetime, number, textfield, signature, file, resource, content,
	 * panel, htmlelement, currency, phoneNumber, select, selectboxes, time, day, textarea,
	 * checkbox and a closing button. Labels repeat (Date / Time, Radio, HTML and Panel each twice)
	 * and do not always match keys, but every top-level key differs, so match components by key.
	 * The fieldset nests one form component, while both panels carry empty components arrays. In
	 * the content1 html value, the escaped backslash and quote in Java leave a backslash-quote in
	 * the JSON, which parses to a plain quote.
	 */
	public static final String json = "{\n" +
			"    \"display\": \"form\",\n" +
			"    \"settings\": {\n" +
			"        \"pdf\": {\n" +
			"            \"id\": \"1ec0f8ee-6685-5d98-a847-26f67b67d6f0\",\n" +
			"            \"src\": \"https://files.form.io/pdf/5692b91fd1028f01000407e3/file/1ec0f8ee-6685-5d98-a847-26f67b67d6f0\"\n" +
			"        },\n" +
			"        \"recaptcha\": {\n" +
			"            \"isEnabled\": true\n" +
			"        }\n" +
			"    },\n" +
			"    \"components\": [\n" +
			"        {\n" +
			"            \"label\": \"Radio\",\n" +
			"            \"optionsLabelPosition\": \"right\",\n" +
			"            \"inline\": false,\n" +
			"            \"tableView\": false,\n" +
			"            \"values\": [\n" +
			"                {\n" +
			"                    \"label\": \"one 1\",\n" +
			"                    \"value\": \"one\",\n" +
			"                    \"shortcut\": \"\"\n" +
			"                },\n" +
			"                {\n" +
			"                    \"label\": \"two 2\",\n" +
			"                    \"value\": \"two\",\n" +
			"                    \"shortcut\": \"\"\n" +
			"                },\n" +
			"                {\n" +
			"                    \"label\": \"three 3\",\n" +
			"                    \"value\": \"three\",\n" +
			"                    \"shortcut\": \"\"\n" +
			"                }\n" +
			"            ],\n" +
			"            \"validate\": {\n" +
			"                \"onlyAvailableItems\": false\n" +
			"            },\n" +
			"            \"key\": \"radio1\",\n" +
			"            \"type\": \"radio\",\n" +
			"            \"input\": true\n" +
			"        },\n" +
			"        {\n" +
			"            \"key\": \"fieldset\",\n" +
			"            \"type\": \"fieldset\",\n" +
			"            \"label\": \"\",\n" +
			"            \"input\": false,\n" +
			"            \"tableView\": false,\n" +
			"            \"components\": [\n" +
			"                {\n" +
			"                    \"label\": \"Form\",\n" +
			"                    \"tableView\": true,\n" +
			"                    \"form\": \"5b16b8acdaf434499599189b\",\n" +
			"                    \"useOriginalRevision\": false,\n" +
			"                    \"key\": \"form\",\n" +
			"                    \"type\": \"form\",\n" +
			"                    \"input\": true\n" +
			"                }\n" +
			"            ]\n" +
			"        },\n" +
			"        {\n" +
			"            \"label\": \"Date / Time\",\n" +
			"            \"tableView\": false,\n" +
			"            \"enableMinDateInput\": false,\n" +
			"            \"datePicker\": {\n" +
			"                \"disableWeekends\": false,\n" +
			"                \"disableWeekdays\": false\n" +
			"            },\n" +
			"            \"enableMaxDateInput\": false,\n" +
			"            \"defaultValue\": \"2021-01-20T12:00:00+01:00\",\n" +
			"            \"key\": \"dateTime1\",\n" +
			"            \"type\": \"datetime\",\n" +
			"            \"input\": true,\n" +
			"            \"widget\": {\n" +
			"                \"type\": \"calendar\",\n" +
			"                \"displayInTimezone\": \"viewer\",\n" +
			"                \"locale\": \"en\",\n" +
			"                \"useLocaleSettings\": false,\n" +
			"                \"allowInput\": true,\n" +
			"                \"mode\": \"single\",\n" +
			"                \"enableTime\": true,\n" +
			"                \"noCalendar\": false,\n" +
			"                \"format\": \"yyyy-MM-dd hh:mm a\",\n" +
			"                \"hourIncrement\": 1,\n" +
			"                \"minuteIncrement\": 1,\n" +
			"                \"time_24hr\": false,\n" +
			"                \"minDate\": null,\n" +
			"                \"disableWeekends\": false,\n" +
			"                \"disableWeekdays\": false,\n" +
			"                \"maxDate\": null\n" +
			"            }\n" +
			"        },\n" +
			"        {\n" +
			"            \"label\": \"Number1\",\n" +
			"            \"description\": \"The desc\",\n" +
			"            \"mask\": false,\n" +
			"            \"spellcheck\": true,\n" +
			"            \"tableView\": false,\n" +
			"            \"delimiter\": false,\n" +
			"            \"requireDecimal\": false,\n" +
			"            \"inputFormat\": \"plain\",\n" +
			"            \"validate\": {\n" +
			"                \"required\": true\n" +
			"            },\n" +
			"            \"key\": \"number2\",\n" +
			"            \"type\": \"number\",\n" +
			"            \"input\": true\n" +
			"        },\n" +
			"        {\n" +
			"            \"label\": \"Text Field\",\n" +
			"            \"description\": \"This is the description of the text field\",\n" +
			"            \"prefix\": \"pref\",\n" +
			"            \"suffix\": \"suf\",\n" +
			"            \"tableView\": true,\n" +
			"            \"validate\": {\n" +
			"                \"required\": true\n" +
			"            },\n" +
			"            \"key\": \"textField\",\n" +
			"            \"type\": \"textfield\",\n" +
			"            \"input\": true\n" +
			"        },\n" +
			"        {\n" +
			"            \"label\": \"Signature\",\n" +
			"            \"description\": \"The description of signature\",\n" +
			"            \"tableView\": false,\n" +
			"            \"validate\": {\n" +
			"                \"required\": true\n" +
			"            },\n" +
			"            \"key\": \"sign\",\n" +
			"            \"type\": \"signature\",\n" +
			"            \"input\": true\n" +
			"        },\n" +
			"        {\n" +
			"            \"label\": \"Upload\",\n" +
			"            \"tableView\": false,\n" +
			"            \"webcam\": false,\n" +
			"            \"fileTypes\": [\n" +
			"                {\n" +
			"                    \"label\": \"\",\n" +
			"                    \"value\": \"\"\n" +
			"                }\n" +
			"            ],\n" +
			"            \"key\": \"file\",\n" +
			"            \"type\": \"file\",\n" +
			"            \"input\": true\n" +
			"        },\n" +
			"        {\n" +
			"            \"label\": \"Resource\",\n" +
			"            \"tableView\": true,\n" +
			"            \"key\": \"resource\",\n" +
			"            \"type\": \"resource\",\n" +
			"            \"input\": true\n" +
			"        },\n" +
			"        {\n" +
			"            \"html\": \"<p>Content</p>\",\n" +
			"            \"label\": \"Content\",\n" +
			"            \"refreshOnChange\": false,\n" +
			"            \"key\": \"content\",\n" +
			"            \"type\": \"content\",\n" +
			"            \"input\": false,\n" +
			"            \"tableView\": false\n" +
			"        },\n" +
			"        {\n" +
			"            \"collapsible\": false,\n" +
			"            \"key\": \"panel1\",\n" +
			"            \"type\": \"panel\",\n" +
			"            \"label\": \"Panel\",\n" +
			"            \"input\": false,\n" +
			"            \"tableView\": false,\n" +
			"            \"components\": []\n" +
			"        },\n" +
			"        {\n" +
			"            \"collapsible\": false,\n" +
			"            \"key\": \"panel\",\n" +
			"            \"type\": \"panel\",\n" +
			"            \"label\": \"Panel\",\n" +
			"            \"input\": false,\n" +
			"            \"tableView\": false,\n" +
			"            \"hideOnChildrenHidden\": false,\n" +
			"            \"components\": []\n" +
			"        },\n" +
			"        {\n" +
			"            \"label\": \"HTML\",\n" +
			"            \"attrs\": [\n" +
			"                {\n" +
			"                    \"attr\": \"\",\n" +
			"                    \"value\": \"\"\n" +
			"                }\n" +
			"            ],\n" +
			"            \"refreshOnChange\": false,\n" +
			"            \"key\": \"html1\",\n" +
			"            \"type\": \"htmlelement\",\n" +
			"            \"input\": false,\n" +
			"            \"tableView\": false\n" +
			"        },\n" +
			"        {\n" +
			"            \"label\": \"Currency\",\n" +
			"            \"mask\": false,\n" +
			"            \"spellcheck\": true,\n" +
			"            \"tableView\": false,\n" +
			"            \"currency\": \"USD\",\n" +
			"            \"inputFormat\": \"plain\",\n" +
			"            \"key\": \"currency\",\n" +
			"            \"type\": \"currency\",\n" +
			"            \"input\": true,\n" +
			"            \"delimiter\": true\n" +
			"        },\n" +
			"        {\n" +
			"            \"label\": \"Phone Number\",\n" +
			"            \"tableView\": true,\n" +
			"            \"key\": \"phoneNumber\",\n" +
			"            \"type\": \"phoneNumber\",\n" +
			"            \"input\": true\n" +
			"        },\n" +
			"        {\n" +
			"            \"label\": \"Select\",\n" +
			"            \"widget\": \"choicesjs\",\n" +
			"            \"tableView\": true,\n" +
			"            \"data\": {\n" +
			"                \"values\": [\n" +
			"                    {\n" +
			"                        \"label\": \"10\",\n" +
			"                        \"value\": \"10\"\n" +
			"                    },\n" +
			"                    {\n" +
			"                        \"label\": \"20\",\n" +
			"                        \"value\": \"20\"\n" +
			"                    },\n" +
			"                    {\n" +
			"                        \"label\": \"30\",\n" +
			"                        \"value\": \"30\"\n" +
			"                    }\n" +
			"                ]\n" +
			"            },\n" +
			"            \"selectThreshold\": 0.3,\n" +
			"            \"validate\": {\n" +
			"                \"onlyAvailableItems\": false\n" +
			"            },\n" +
			"            \"key\": \"select\",\n" +
			"            \"type\": \"select\",\n" +
			"            \"indexeddb\": {\n" +
			"                \"filter\": {}\n" +
			"            },\n" +
			"            \"input\": true\n" +
			"        },\n" +
			"        {\n" +
			"            \"label\": \"Select Boxes\",\n" +
			"            \"optionsLabelPosition\": \"right\",\n" +
			"            \"tableView\": false,\n" +
			"            \"values\": [\n" +
			"                {\n" +
			"                    \"label\": \"a\",\n" +
			"                    \"value\": \"a\",\n" +
			"                    \"shortcut\": \"\"\n" +
			"                },\n" +
			"                {\n" +
			"                    \"label\": \"b\",\n" +
			"                    \"value\": \"b\",\n" +
			"                    \"shortcut\": \"\"\n" +
			"                }\n" +
			"            ],\n" +
			"            \"validate\": {\n" +
			"                \"onlyAvailableItems\": false\n" +
			"            },\n" +
			"            \"key\": \"selectBoxes1\",\n" +
			"            \"type\": \"selectboxes\",\n" +
			"            \"input\": true,\n" +
			"            \"inputType\": \"checkbox\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"label\": \"Time\",\n" +
			"            \"tableView\": true,\n" +
			"            \"key\": \"time\",\n" +
			"            \"type\": \"time\",\n" +
			"            \"input\": true,\n" +
			"            \"inputMask\": \"99:99\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"label\": \"Day\",\n" +
			"            \"hideInputLabels\": false,\n" +
			"            \"inputsLabelPosition\": \"top\",\n" +
			"            \"useLocaleSettings\": false,\n" +
			"            \"tableView\": false,\n" +
			"            \"fields\": {\n" +
			"                \"day\": {\n" +
			"                    \"hide\": false\n" +
			"                },\n" +
			"                \"month\": {\n" +
			"                    \"hide\": false\n" +
			"                },\n" +
			"                \"year\": {\n" +
			"                    \"hide\": false\n" +
			"                }\n" +
			"            },\n" +
			"            \"key\": \"day\",\n" +
			"            \"type\": \"day\",\n" +
			"            \"input\": true,\n" +
			"            \"defaultValue\": \"00/00/0000\"\n" +
			"        },\n" +
			"        {\n" +
			"            \"label\": \"Date / Time\",\n" +
			"            \"description\": \"desc for date time\",\n" +
			"            \"tableView\": false,\n" +
			"            \"enableMinDateInput\": false,\n" +
			"            \"datePicker\": {\n" +
			"                \"disableWeekends\": false,\n" +
			"                \"disableWeekdays\": false\n" +
			"            },\n" +
			"            \"enableMaxDateInput\": false,\n" +
			"            \"defaultValue\": \"2021-01-20T12:00:00+01:00\",\n" +
			"            \"key\": \"dateTime\",\n" +
			"            \"type\": \"datetime\",\n" +
			"            \"input\": true,\n" +
			"            \"widget\": {\n" +
			"                \"type\": \"calendar\",\n" +
			"                \"displayInTimezone\": \"viewer\",\n" +
			"                \"locale\": \"en\",\n" +
			"                \"useLocaleSettings\": false,\n" +
			"                \"allowInput\": true,\n" +
			"                \"mode\": \"single\",\n" +
			"                \"enableTime\": true,\n" +
			"                \"noCalendar\": false,\n" +
			"                \"format\": \"yyyy-MM-dd hh:mm a\",\n" +
			"                \"hourIncrement\": 1,\n" +
			"                \"minuteIncrement\": 1,\n" +
			"                \"time_24hr\": false,\n" +
			"                \"minDate\": null,\n" +
			"                \"disableWeekends\": false,\n" +
			"                \"disableWeekdays\": false,\n" +
			"                \"maxDate\": null\n" +
			"            }\n" +
			"        },\n" +
			"        {\n" +
			"            \"label\": \"Radio\",\n" +
			"            \"optionsLabelPosition\": \"right\",\n" +
			"            \"inline\": false,\n" +
			"            \"tableView\": false,\n" +
			"            \"values\": [\n" +
			"                {\n" +
			"                    \"label\": \"one\",\n" +
			"                    \"value\": \"one\",\n" +
			"                    \"shortcut\": \"\"\n" +
			"                },\n" +
			"                {\n" +
			"                    \"label\": \"two\",\n" +
			"                    \"value\": \"two\",\n" +
			"                    \"shortcut\": \"\"\n" +
			"                },\n" +
			"                {\n" +
			"                    \"label\": \"three\",\n" +
			"                    \"value\": \"three\",\n" +
			"                    \"shortcut\": \"\"\n" +
			"                }\n" +
			"            ],\n" +
			"            \"validate\": {\n" +
			"                \"onlyAvailableItems\": false\n" +
			"            },\n" +
			"            \"key\": \"radio\",\n" +
			"            \"type\": \"radio\",\n" +
			"            \"input\": true\n" +
			"        },\n" +
			"        {\n" +
			"            \"label\": \"HTML\",\n" +
			"            \"attrs\": [\n" +
			"                {\n" +
			"                    \"attr\": \"\",\n" +
			"                    \"value\": \"\"\n" +
			"                }\n" +
			"            ],\n" +
			"            \"content\": \"This is HTML element.\",\n" +
			"            \"refreshOnChange\": false,\n" +
			"            \"key\": \"html\",\n" +
			"            \"type\": \"htmlelement\",\n" +
			"            \"input\": false,\n" +
			"            \"tableView\": false\n" +
			"        },\n" +
			"        {\n" +
			"            \"html\": \"<p>This is <strong>content </strong><i>Kursiv </i><a href=\\\"http://ibm.com\\\"><i>http://ibm.com</i></a></p>\",\n" +
			"            \"label\": \"Content 1\",\n" +
			"            \"refreshOnChange\": false,\n" +
			"            \"key\": \"content1\",\n" +
			"            \"type\": \"content\",\n" +
			"            \"input\": false,\n" +
			"            \"tableView\": false\n" +
			"        },\n" +
			"        {\n" +
			"            \"label\": \"Text Field 1\",\n" +
			"            \"tableView\": true,\n" +
			"            \"key\": \"textField1\",\n" +
			"            \"type\": \"textfield\",\n" +
			"            \"input\": true\n" +
			"        },\n" +
			"        {\n" +
			"            \"label\": \"Number 1\",\n" +
			"            \"mask\": false,\n" +
			"            \"spellcheck\": true,\n" +
			"            \"tableView\": false,\n" +
			"            \"delimiter\": false,\n" +
			"            \"requireDecimal\": false,\n" +
			"            \"inputFormat\": \"plain\",\n" +
			"            \"key\": \"number1\",\n" +
			"            \"type\": \"number\",\n" +
			"            \"input\": true\n" +
			"        },\n" +
			"        {\n" +
			"            \"label\": \"Text Area 1\",\n" +
			"            \"autoExpand\": false,\n" +
			"            \"tableView\": true,\n" +
			"            \"key\": \"textArea1\",\n" +
			"            \"type\": \"textarea\",\n" +
			"            \"input\": true\n" +
			"        },\n" +
			"        {\n" +
			"            \"label\": \"Checkbox with description\",\n" +
			"            \"description\": \"This is the description of the checkbox\",\n" +
			"            \"tableView\": false,\n" +
			"            \"key\": \"checkbox1\",\n" +
			"            \"type\": \"checkbox\",\n" +
			"            \"validate\": {\n" +
			"                \"required\": true\n" +
			"            },\n" +
			"            \"input\": true,\n" +
			"            \"defaultValue\": false\n" +
			"        },\n" +
			"        {\n" +
			"            \"label\": \"Checkbox with empty description\",\n" +
			"            \"description\": \"\",\n" +
			"            \"tableView\": false,\n" +
			"            \"key\": \"checkbox3\",\n" +
			"            \"type\": \"checkbox\",\n" +
			"            \"validate\": {\n" +
			"                \"required\": true\n" +
			"            },\n" +
			"            \"input\": true,\n" +
			"            \"defaultValue\": false\n" +
			"        },\n" +
			"        {\n" +
			"            \"label\": \"Checkbox without description\",\n" +
			"            \"tableView\": false,\n" +
			"            \"key\": \"checkbox2\",\n" +
			"            \"type\": \"checkbox\",\n" +
			"            \"input\": true,\n" +
			"            \"defaultValue\": false\n" +
			"        },\n" +
			"        {\n" +
			"            \"label\": \"Select Boxes 1\",\n" +
			"            \"optionsLabelPosition\": \"right\",\n" +
			"            \"tableView\": false,\n" +
			"            \"values\": [\n" +
			"                {\n" +
			"                    \"label\": \"one\",\n" +
			"                    \"value\": \"one\",\n" +
			"                    \"shortcut\": \"\"\n" +
			"                },\n" +
			"                {\n" +
			"                    \"label\": \"two\",\n" +
			"                    \"value\": \"two\",\n" +
			"                    \"shortcut\": \"\"\n" +
			"                },\n" +
			"                {\n" +
			"                    \"label\": \"three\",\n" +
			"                    \"value\": \"three\",\n" +
			"                    \"shortcut\": \"\"\n" +
			"                }\n" +
			"            ],\n" +
			"            \"validate\": {\n" +
			"                \"onlyAvailableItems\": false\n" +
			"            },\n" +
			"            \"key\": \"selectBoxes\",\n" +
			"            \"type\": \"selectboxes\",\n" +
			"            \"input\": true,\n" +
			"            \"inputType\": \"checkbox\",\n" +
			"            \"defaultValue\": {\n" +
			"                \"one\": false,\n" +
			"                \"two\": false,\n" +
			"                \"three\": false\n" +
			"            }\n" +
			"        },\n" +
			"        {\n" +
			"            \"label\": \"Signature1\",\n" +
			"            \"description\": \"The description of nsignature 1\",\n" +
			"            \"tableView\": false,\n" +
			"            \"validate\": {\n" +
			"                \"required\": false\n" +
			"            },\n" +
			"            \"key\": \"signature1\",\n" +
			"            \"type\": \"signature\",\n" +
			"            \"input\": true\n" +
			"        },        {\n" +
			"            \"type\": \"button\",\n" +
			"            \"label\": \"Submit\",\n" +
			"            \"key\": \"submit\",\n" +
			"            \"disableOnInvalid\": true,\n" +
			"            \"input\": true,\n" +
			"            \"tableView\": false\n" +
			"        }\n" +		   "    ]\n" +

				"}";

	/**
	 * Takes no input. It first builds a form string from a literal header and date-time components
	 * serialized with Gson, then returns a separate literal. That literal's top level holds an
	 * empty survey_properties object and one components array of textfield, day, textarea,
	 * checkbox, signature, content and editgrid entries. Labels are written as backslash-u
	 * escapes, which Java resolves in source, so the returned string holds the characters
	 * themselves. Each editgrid nests its own components array of textfields. Where a day
	 * component requires its parts, the flags sit under fields.day, fields.month and fields.year
	 * rather than under validate.
	 */
	public static String getJsonForTextFieldTest() {
		// The header stops right after the settings object and its trailing comma and leaves the
		// outer brace open. The components member can therefore be appended next, and a single
		// closing brace finishes the object.
		String json = "{\n" +
				"    \"display\": \"form\",\n" +
				"    \"settings\": {\n" +
				"        \"pdf\": {\n" +
				"            \"id\": \"1ec0f8ee-6685-5d98-a847-26f67b67d6f0\",\n" +
				"            \"src\": \"https://files.form.io/pdf/5692b91fd1028f01000407e3/file/1ec0f8ee-6685-5d98-a847-26f67b67d6f0\"\n" +
				"        },\n" +
				"        \"recaptcha\": {\n" +
				"            \"isEnabled\": true\n" +
				"        }\n" +
				"    },\n";

		// Rule with required set to true, handed to the builders of the required variants by the
		// generator called below.
		Validate validateRequired = new Validate();
		// Set before the object is passed on, so every builder that receives it sees required
		// already true.
		validateRequired.setRequired(true);

		// Second, separate rule with required set to false. The generated data can therefore hold
		// an explicit not-required rule as well as components whose builder never had withValidate
		// called.
		Validate validateNotRequired = new Validate();
		validateNotRequired.setRequired(false);

		// Starts empty, so the join below yields a new array holding only the date-time
		// components. Lengths 0 and 5 give a five-element result, with the second array copied
		// from index 0.
		Component[] componentsArray = new Component[] { };

		// Only the date-time set is fetched and joined here. The text-field, number, day, time and
		// text-area generators are not called by this method.
		Component[] componentsDateTimeArray = getComponentsForDateTimeTest(validateRequired, validateNotRequired);
		// join always allocates a fresh array, so componentsArray is reassigned to the combined
		// result and the empty starting array is no longer referenced.
		componentsArray = join(componentsArray, componentsDateTimeArray);

		// Written without a leading comma because the header already ends with one after the
		// settings object.
		json += "\"components\":";
		// A plain new Gson() writes the array as a JSON array of objects from each Component's
		// fields. Under Gson's default settings, fields that are null are left out of the output.
		json += new Gson().toJson(componentsArray);
		// Only whitespace before the closing brace, which JSON ignores.
		json += "\n";

		// Appending the closing brace completes the top-level object begun in the header, giving
		// header, then components member, then a single brace.
		String s = json + "}";

		// The generated form above is not returned; a fixed form definition is used instead.
		return "{\n" +
				"    \"survey_properties\":{},\n" +
				"\"components\":[\n" +
				"    {\"label\":\"\u0417\u0430\u044f\u0432\u043a\u0430 \u2116\",\"tableView\":true,\"validate\":{\"required\":true},\"key\":\"requestNo\",\"type\":\"textfield\",\"input\":true},\n" +
				"    {\"label\":\"\u041e\u0442\",\"hideInputLabels\":false,\"inputsLabelPosition\":\"top\",\"useLocaleSettings\":false,\"tableView\":false,\"fields\":{\"day\":{\"hide\":false,\"required\":true},\"month\":{\"hide\":false,\"required\":true},\"year\":{\"hide\":false,\"required\":true}},\"defaultValue\":\"00/00/0000\",\"key\":\"requestFrom\",\"type\":\"day\",\"input\":true},\n" +
				"    {\"label\":\"\u0410\u043a\u0442 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u043d\u044b\u0445 \u0440\u0430\u0431\u043e\u0442 \u2116\",\"tableView\":true,\"type\":\"textfield\",\"input\":true,\"key\":\"actNo\"},\n" +
				"    {\"label\":\"\u041e\u0442\",\"hideInputLabels\":false,\"inputsLabelPosition\":\"top\",\"useLocaleSettings\":false,\"tableView\":false,\"fields\":{\"day\":{\"hide\":false},\"month\":{\"hide\":false},\"year\":{\"hide\":false}},\"key\":\"actFrom\",\"type\":\"day\",\"input\":true,\"defaultValue\":\"00/00/0000\"},\n" +
				"    {\"label\":\"\u041e\u0440\u0433\u0430\u043d\u0438\u0437\u0430\u0446\u0438\u044f\",\"tableView\":true,\"validate\":{\"required\":true},\"key\":\"organization\",\"type\":\"textfield\",\"input\":true},\n" +
				"    {\"label\":\"\u2116 \u0437\u0430\u044f\u0432\u043a\u0438 \u0432 \u0441\u0435\u0440\u0432\u0438\u0441\u0434\u0435\u0441\u043a\u0435\",\"tableView\":true,\"type\":\"textfield\",\"input\":true,\"key\":\"requestNoInServiceDesk\"},\n" +
				"    {\"html\":\"<h3>\u0412\u0438\u0434 \u043f\u0440\u043e\u0432\u043e\u0434\u0438\u043c\u044b\u0445 \u0440\u0430\u0431\u043e\u0442</h3>\",\"label\":\"\u0412\u0438\u0434 \u043f\u0440\u043e\u0432\u043e\u0434\u0438\u043c\u044b\u0445 \u0440\u0430\u0431\u043e\u0442\",\"refreshOnChange\":false,\"key\":\"typeOfWork\",\"type\":\"content\",\"input\":false,\"tableView\":false},\n" +
				"    {\"label\":\"\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430 \u0442\u0440\u0435\u043a\u0435\u0440\u0430\",\"tableView\":true,\"key\":\"trackerInstallation\",\"type\":\"textfield\",\"input\":true},\n" +
				"    {\"label\":\"\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430 \u0414\u0423\u0422\",\"tableView\":true,\"key\":\"dutInstallation\",\"type\":\"textfield\",\"input\":true},\n" +
				"    {\"label\":\"\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430 \u0442\u0430\u0445\u043e\u0433\u0440\u0430\u0444\u0430\",\"tableView\":true,\"key\":\"tachographInstallation\",\"type\":\"textfield\",\"input\":true},\n" +
				"    {\"label\":\"\u0414\u0435\u043c\u043e\u043d\u0442\u0430\u0436 \u0442\u0440\u0435\u043a\u0435\u0440\u0430\",\"tableView\":true,\"key\":\"trackerDismantling\",\"type\":\"textfield\",\"input\":true},\n" +
				"    {\"label\":\"\u0414\u0435\u043c\u043e\u043d\u0442\u0430\u0436 \u0414\u0423\u0422\",\"tableView\":true,\"key\":\"dutDismantling\",\"type\":\"textfield\",\"input\":true},\n" +
				"    {\"label\":\"\u0414\u0435\u043c\u043e\u043d\u0442\u0430\u0436 \u0442\u0430\u0445\u043e\u0433\u0440\u0430\u0444\u0430\",\"tableView\":true,\"key\":\"tachographDismantling\",\"type\":\"textfield\",\"input\":true},\n" +
				"    {\"label\":\"\u0422\u0430\u0440\u0438\u0440\u043e\u0432\u043a\u0430\",\"tableView\":true,\"key\":\"calibration\",\"type\":\"textfield\",\"input\":true},\n" +
				"    {\"label\":\"\u0414\u0438\u0430\u0433\u043d\u043e\u0441\u0442\u0438\u043a\u0430\",\"tableView\":true,\"key\":\"diagnostics\",\"type\":\"textfield\",\"input\":true},\n" +
				"    {\"label\":\"\u0422\u0435\u0441\u0442\",\"tableView\":true,\"key\":\"test\",\"type\":\"textfield\",\"input\":true},\n" +
				"    {\"label\":\"\u041f\u0435\u0440\u0435\u0432\u043e\u0434\",\"tableView\":true,\"key\":\"transfer\",\"type\":\"textfield\",\"input\":true},\n" +
				"    {\"label\":\"\u0414\u0430\u0442\u0430\",\"hideInputLabels\":false,\"inputsLabelPosition\":\"top\",\"useLocaleSettings\":false,\"tableView\":false,\"fields\":{\"day\":{\"hide\":false,\"required\":true},\"month\":{\"hide\":false,\"required\":true},\"year\":{\"hide\":false,\"required\":true}},\"defaultValue\":\"00/00/0000\",\"key\":\"date\",\"type\":\"day\",\"input\":true},\n" +
				"    {\"label\":\"\u041a\u043b\u0438\u0435\u043d\u0442\",\"tableView\":true,\"validate\":{\"required\":true},\"key\":\"client\",\"type\":\"textfield\",\"input\":true},\n" +
				"    {\"label\":\"\u0422\u0421 (\u043c\u0430\u0440\u043a\u0430 / \u043d\u043e\u043c\u0435\u0440)\",\"tableView\":true,\"validate\":{\"required\":true},\"key\":\"vehicle\",\"type\":\"textfield\",\"input\":true},\n" +
				"    {\"label\":\"\u0410\u0434\u0440\u0435\u0441\",\"tableView\":true,\"validate\":{\"required\":true},\"key\":\"address\",\"type\":\"textfield\",\"input\":true},\n" +
				"    {\"label\":\"\u041e\u0436\u0438\u0434\u0430\u043d\u0438\u0435 \u043a\u043b\u0438\u0435\u043d\u0442\u0430\",\"tableView\":false,\"key\":\"clientWaiting\",\"type\":\"checkbox\",\"input\":true,\"defaultValue\":false},\n" +
				"    {\"label\":\"\u0412\u0440\u0435\u043c\u044f \u043e\u0436\u0438\u0434\u0430\u043d\u0438\u044f\",\"tableView\":true,\"type\":\"textfield\",\"input\":true,\"key\":\"timeOfWaiting\"},\n" +
				"    {\"label\":\"\u041f\u0440\u0438\u0447\u0438\u043d\u0430 \u043e\u0441\u043c\u043e\u0442\u0440\u0430\",\"autoExpand\":false,\"tableView\":true,\"validate\":{\"required\":true},\"key\":\"reasonForInspection\",\"type\":\"textarea\",\"input\":true},\n" +
				"    {\"label\":\"\u0417\u0430\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u043e\u0441\u043c\u043e\u0442\u0440\u0430\",\"autoExpand\":false,\"tableView\":true,\"validate\":{\"required\":true},\"key\":\"inspectionConclusion\",\"type\":\"textarea\",\"input\":true},\n" +
				"    {\"label\":\"\u041f\u0440\u043e\u0432\u0435\u0434\u0435\u043d\u043d\u044b\u0435 \u0440\u0430\u0431\u043e\u0442\u044b\",\"autoExpand\":false,\"tableView\":true,\"validate\":{\"required\":true},\"key\":\"completedWork\",\"type\":\"textarea\",\"input\":true},\n" +
				"    {\"label\":\"\u0412\u043e \u0432\u0440\u0435\u043c\u044f \u043f\u0435\u0440\u0435\u0432\u043e\u0434\u0430 SIM \u043a\u0430\u0440\u0442\u0430 \u0432\u043e\u0437\u0432\u0440\u0430\u0449\u0435\u043d\u0430 \u043a\u043b\u0438\u0435\u043d\u0442\u0443\",\"tableView\":false,\"key\":\"simCardReturned\",\"type\":\"checkbox\",\"input\":true,\"defaultValue\":false},\n" +
				"    {\"label\":\"\u041e\u043f\u043b\u0430\u0447\u0438\u0432\u0430\u0435\u043c\u044b\u0435 \u0440\u0430\u0431\u043e\u0442\u044b\",\"autoExpand\":false,\"tableView\":true,\"key\":\"paidWork\",\"type\":\"textarea\",\"input\":true},\n" +
				"    {\"label\":\"\u0421 \u043f\u0440\u043e\u0432\u0435\u0434\u0435\u043d\u043d\u044b\u043c\u0438 \u0440\u0430\u0431\u043e\u0442\u0430\u043c\u0438 \u043e\u0437\u043d\u0430\u043a\u043e\u043c\u043b\u0435\u043d, \u043f\u0440\u0435\u0442\u0435\u043d\u0437\u0438\u0439 \u043d\u0435 \u0438\u043c\u0435\u044e, \u041a\u041e\u041f\u0418\u042e \u0410\u041a\u0422\u0410 \u041f\u041e\u041b\u0423\u0427\u0418\u041b\",\"tableView\":false,\"defaultValue\":false,\"key\":\"copyReceived\",\"type\":\"checkbox\",\"input\":true},\n" +
				"    {\"label\":\"\u041f\u0440\u0435\u0434\u0441\u0442\u0430\u0432\u0438\u0442\u0435\u043b\u044c \u043a\u043b\u0438\u0435\u043d\u0442\u0430\",\"tableView\":true,\"validate\":{\"required\":true},\"key\":\"clientRepresentative\",\"type\":\"textfield\",\"input\":true},\n" +
				"    {\"label\":\"\u041f\u043e\u0434\u043f\u0438\u0441\u044c \u043f\u0440\u0435\u0434\u0441\u0442\u0430\u0432\u0438\u0442\u0435\u043b\u044f \u043a\u043b\u0438\u0435\u043d\u0442\u0430\",\"tableView\":false,\"validate\":{\"required\":true},\"key\":\"clientRepresentativeSignature\",\"type\":\"signature\",\"input\":true},\n" +
				"    {\"label\":\"\u0422\u0435\u0445\u043d\u0438\u043a-\u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0449\u0438\u043a\",\"tableView\":true,\"validate\":{\"required\":true},\"key\":\"technician\",\"type\":\"textfield\",\"input\":true},\n" +
				"    {\"label\":\"\u041f\u043e\u0434\u043f\u0438\u0441\u044c \u0442\u0435\u0445\u043d\u0438\u043a\u0430-\u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0449\u0438\u043a\u0430\",\"tableView\":false,\"validate\":{\"required\":true},\"key\":\"signatureOfTechnician\",\"type\":\"signature\",\"input\":true},\n" +
				"    {\"html\":\"<h3>\u041e\u0441\u043d\u043e\u0432\u043d\u0430\u044f \u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f</h3>\",\"label\":\"Content\",\"refreshOnChange\":false,\"key\":\"basicInformation\",\"type\":\"content\",\"input\":false,\"tableView\":false},\n" +
				"    {\"label\":\"\u0422\u0438\u043f \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u043b\u0435\u0440\u0430\",\"tableView\":true,\"validate\":{\"required\":true},\"key\":\"typeOfController\",\"type\":\"textfield\",\"input\":true},\n" +
				"    {\"label\":\"ID \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u043b\u0435\u0440\u0430\",\"tableView\":true,\"validate\":{\"required\":true},\"key\":\"idOfController\",\"type\":\"textfield\",\"input\":true},\n" +
				"    {\"label\":\"IMEI \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u043b\u0435\u0440\u0430\",\"tableView\":true,\"validate\":{\"required\":true},\"key\":\"imeiOfController\",\"type\":\"textfield\",\"input\":true},\n" +
				"    {\"label\":\"\u041d\u043e\u043c\u0435\u0440 SIM1\",\"tableView\":true,\"validate\":{\"required\":true},\"key\":\"numberOfSim1\",\"type\":\"textfield\",\"input\":true},\n" +
				"    {\"label\":\"\u041d\u043e\u043c\u0435\u0440 SIM2\",\"tableView\":true,\"type\":\"textfield\",\"input\":true,\"key\":\"numberOfSim2\"},\n" +
				"    {\"label\":\"\u0410\u043d\u0442\u0438\u0432\u0430\u043d\u0434\u0430\u043b\u044c\u043d\u044b\u0439 \u043a\u043e\u0440\u043f\u0443\u0441\",\"tableView\":false,\"defaultValue\":false,\"key\":\"antivandalCover\",\"type\":\"checkbox\",\"input\":true},\n" +
				"    {\"label\":\"\u0423\u0441\u0438\u043b\u0435\u043d\u043d\u0430\u044f \u0430\u043d\u0442\u0435\u043d\u043d\u0430\",\"tableView\":false,\"defaultValue\":false,\"key\":\"amplifiedAntenna\",\"type\":\"checkbox\",\"input\":true},\n" +
				"    {\"html\":\"<h3>\u0421\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435 \u0432\u0445\u043e\u0434\u043e\u0432/\u0432\u044b\u0445\u043e\u0434\u043e\u0432</h3>\",\"label\":\"Content\",\"refreshOnChange\":false,\"key\":\"statusOfInputsOutputs\",\"type\":\"content\",\"input\":false,\"tableView\":false},\n" +
				"    {\"label\":\"\u0412\u0445\u043e\u0434 \u21160\",\"tableView\":false,\"key\":\"input0\",\"type\":\"checkbox\",\"input\":true,\"defaultValue\":false},\n" +
				"    {\"label\":\"\u0412\u0445\u043e\u0434 \u21161\",\"tableView\":false,\"defaultValue\":false,\"key\":\"input1\",\"type\":\"checkbox\",\"input\":true},\n" +
				"    {\"label\":\"\u0412\u0445\u043e\u0434 \u21162\",\"tableView\":false,\"defaultValue\":false,\"key\":\"input2\",\"type\":\"checkbox\",\"input\":true},\n" +
				"    {\"label\":\"\u0412\u0445\u043e\u0434 \u21163\",\"tableView\":false,\"defaultValue\":false,\"key\":\"input3\",\"type\":\"checkbox\",\"input\":true},\n" +
				"    {\"label\":\"\u0412\u0445\u043e\u0434 \u21164\",\"tableView\":false,\"defaultValue\":false,\"key\":\"input4\",\"type\":\"checkbox\",\"input\":true},\n" +
				"    {\"label\":\"\u0412\u044b\u0445\u043e\u0434 \u21160\",\"tableView\":false,\"defaultValue\":false,\"key\":\"output0\",\"type\":\"checkbox\",\"input\":true},\n" +
				"    {\"label\":\"\u0412\u044b\u0445\u043e\u0434 \u21161\",\"tableView\":false,\"defaultValue\":false,\"key\":\"output1\",\"type\":\"checkbox\",\"input\":true},\n" +
				"    {\"label\":\"1-wire \u21161\",\"tableView\":false,\"defaultValue\":false,\"key\":\"1wire1\",\"type\":\"checkbox\",\"input\":true},\n" +
				"    {\"label\":\"1-wire \u21162\",\"tableView\":false,\"defaultValue\":false,\"key\":\"1wire2\",\"type\":\"checkbox\",\"input\":true},\n" +
				"    {\"label\":\"iButton\",\"tableView\":false,\"defaultValue\":false,\"key\":\"iButton\",\"type\":\"checkbox\",\"input\":true},\n" +
				"    {\"label\":\"RS232-1\",\"tableView\":false,\"defaultValue\":false,\"key\":\"RS232_1\",\"type\":\"checkbox\",\"input\":true},\n" +
				"    {\"label\":\"RS232-2\",\"tableView\":false,\"defaultValue\":false,\"key\":\"RS232_2\",\"type\":\"checkbox\",\"input\":true},\n" +
				"    {\"label\":\"RS485\",\"tableView\":false,\"defaultValue\":false,\"key\":\"RS485\",\"type\":\"checkbox\",\"input\":true},\n" +
				"    {\"html\":\"<h3>\u041d\u0430\u043b\u0438\u0447\u0438\u0435 \u043f\u043b\u043e\u043c\u0431</h3>\",\"label\":\"Content\",\"refreshOnChange\":false,\"key\":\"presenceOfSeals\",\"type\":\"content\",\"input\":false,\"tableView\":false},\n" +
				"    {\"label\":\"\u0420\u0430\u0437\u044a\u0451\u043c \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u043b\u0435\u0440\u0430\",\"tableView\":false,\"defaultValue\":false,\"key\":\"controllerConnector\",\"type\":\"checkbox\",\"input\":true},\n" +
				"    {\"label\":\"\u0420\u0430\u0437\u044a\u0451\u043c \u0414\u0423\u0422\",\"tableView\":false,\"defaultValue\":false,\"key\":\"dutConnector\",\"type\":\"checkbox\",\"input\":true},\n" +
				"    {\"label\":\"\u041f\u0440\u0435\u0434\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u0435\u043b\u044c\",\"tableView\":false,\"defaultValue\":false,\"key\":\"fuse\",\"type\":\"checkbox\",\"input\":true},\n" +
				"    {\"label\":\"\u0421\u0438\u043c-\u0445\u043e\u043b\u0434\u0435\u0440\",\"tableView\":false,\"defaultValue\":false,\"key\":\"simHolder\",\"type\":\"checkbox\",\"input\":true},\n" +
				"    {\"label\":\"\u0417\u0430\u0436\u0438\u0433\u0430\u043d\u0438\u0435\",\"tableView\":false,\"defaultValue\":false,\"key\":\"ignition\",\"type\":\"checkbox\",\"input\":true},\n" +
				"    {\"label\":\"+\",\"tableView\":false,\"defaultValue\":false,\"key\":\"plus\",\"type\":\"checkbox\",\"input\":true},\n" +
				"    {\"label\":\"-\",\"tableView\":false,\"defaultValue\":false,\"key\":\"minus\",\"type\":\"checkbox\",\"input\":true},\n" +
				"    {\"label\":\"\u041c\u0430\u0441\u0441\u0430\",\"tableView\":false,\"defaultValue\":false,\"key\":\"mass\",\"type\":\"checkbox\",\"input\":true},\n" +
				"    {\"label\":\"\u2116 \u0441\u0435\u0439\u0444-\u043f\u0430\u043a\u0435\u0442\u0430\",\"tableView\":true,\"type\":\"textfield\",\"input\":true,\"key\":\"safePackNo\"},\n" +
				"    {\"label\":\"\u2116 \u043f\u043b\u043e\u043c\u0431\u044b \u0414\u0423\u0422-1\",\"tableView\":true,\"type\":\"textfield\",\"input\":true,\"key\":\"dut1SealNo\"},\n" +
				"    {\"label\":\"\u2116 \u043f\u043b\u043e\u043c\u0431\u044b \u0414\u0423\u0422-2\",\"tableView\":true,\"type\":\"textfield\",\"input\":true,\"key\":\"dut2SealNo\"},\n" +
				"    {\"html\":\"<h3>\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f \u043e \u0414\u0423\u0422</h3>\",\"label\":\"Content\",\"refreshOnChange\":false,\"key\":\"informationAboutDut\",\"type\":\"content\",\"input\":false,\"tableView\":false},\n" +
				"    {\"label\":\"ID \u0414\u0423\u0422 \u21161\",\"tableView\":true,\"validate\":{\"required\":true},\"key\":\"idOfDut1\",\"type\":\"textfield\",\"input\":true},\n" +
				"    {\"label\":\"\u0414\u043b\u0438\u043d\u0430 \u0414\u0423\u0422 \u21161\",\"tableView\":true,\"validate\":{\"required\":true},\"key\":\"lengthOfDut1\",\"type\":\"textfield\",\"input\":true},\n" +
				"    {\n" +
				"        \"label\":\"\u0414\u0423\u0422 \u21161\",\"tableView\":false,\"rowDrafts\":false,\"key\":\"dut1\",\"type\":\"editgrid\",\"input\":true,\n" +
				"        \"components\":[\n" +
				"            {\"label\":\"N (\u0426\u0438\u0444)\",\"tableView\":true,\"key\":\"dut1NDig\",\"type\":\"textfield\",\"input\":true},\n" +
				"            {\"label\":\"N (\u0427\u0430\u0441\u0442)\",\"tableView\":true,\"key\":\"dut1NChast\",\"type\":\"textfield\",\"input\":true},\n" +
				"            {\"label\":\"\u041b\u0438\u0442\u0440\u044b\",\"tableView\":true,\"key\":\"dut1Liters\",\"type\":\"textfield\",\"input\":true}\n" +
				"        ]\n" +
				"    },\n" +
				"    {\"label\":\"ID \u0414\u0423\u0422 \u21162\",\"tableView\":true,\"validate\":{\"required\":true},\"key\":\"idOfDut2\",\"type\":\"textfield\",\"input\":true},\n" +
				"    {\"label\":\"\u0414\u043b\u0438\u043d\u0430 \u0414\u0423\u0422 \u21162\",\"tableView\":true,\"validate\":{\"required\":true},\"key\":\"lengthOfDut2\",\"type\":\"textfield\",\"input\":true},\n" +
				"    {\n" +
				"        \"label\":\"\u0414\u0423\u0422 \u21162\",\"tableView\":false,\"rowDrafts\":false,\"key\":\"dut2\",\"type\":\"editgrid\",\"input\":true,\n" +
				"        \"components\":[\n" +
				"            {\"label\":\"N (\u0426\u0438\u0444)\",\"tableView\":true,\"key\":\"dut2NDig\",\"type\":\"textfield\",\"input\":true},\n" +
				"            {\"label\":\"N (\u0427\u0430\u0441\u0442)\",\"tableView\":true,\"key\":\"dut2NChast\",\"type\":\"textfield\",\"input\":true},\n" +
				"            {\"label\":\"\u041b\u0438\u0442\u0440\u044b\",\"tableView\":true,\"key\":\"dut2Liters\",\"type\":\"textfield\",\"input\":true}\n" +
				"        ]\n" +
				"    },\n" +
				"    {\"label\":\"ID \u0414\u0423\u0422 \u21163\",\"tableView\":true,\"validate\":{\"required\":true},\"key\":\"idOfDut3\",\"type\":\"textfield\",\"input\":true},\n" +
				"    {\"label\":\"\u0414\u043b\u0438\u043d\u0430 \u0414\u0423\u0422 \u21163\",\"tableView\":true,\"validate\":{\"required\":true},\"key\":\"lengthOfDut3\",\"type\":\"textfield\",\"input\":true},\n" +
				"    {\n" +
				"        \"label\":\"\u0414\u0423\u0422 \u21163\",\"tableView\":false,\"rowDrafts\":false,\"key\":\"dut3\",\"type\":\"editgrid\",\"input\":true,\n" +
				"        \"components\":[\n" +
				"            {\"label\":\"N (\u0426\u0438\u0444)\",\"tableView\":true,\"key\":\"dut3NDig\",\"type\":\"textfield\",\"input\":true},\n" +
				"            {\"label\":\"N (\u0427\u0430\u0441\u0442)\",\"tableView\":true,\"key\":\"dut3NChast\",\"type\":\"textfield\",\"input\":true},\n" +
				"            {\"label\":\"\u041b\u0438\u0442\u0440\u044b\",\"tableView\":true,\"key\":\"dut3Liters\",\"type\":\"textfield\",\"input\":true}\n" +
				"        ]\n" +
				"    },\n" +
				"    {\n" +
				"        \"label\":\"\u0421\u043b\u0438\u0432\",\"tableView\":false,\"rowDrafts\":false,\"key\":\"drain\",\"type\":\"editgrid\",\"input\":true,\n" +
				"        \"components\":[\n" +
				"            {\"label\":\"\u0424\u0430\u043a\u0442. \u0441\u043b\u0438\u0432\",\"tableView\":true,\"type\":\"textfield\",\"input\":true,\"key\":\"factDrain\"},\n" +
				"            {\"label\":\"\u041f\u0440\u043e\u0433\u0440\u0430\u043c\u043c. \u0441\u043b\u0438\u0432\",\"tableView\":true,\"type\":\"textfield\",\"input\":true,\"key\":\"progDrain\"}\n" +
				"        ]\n" +
				"    },\n" +
				"    {\"label\":\"\u041a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0438 \u0442\u0435\u0445\u043d\u0438\u043a\u0430-\u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0449\u0438\u043a\u0430\",\"autoExpand\":false,\"tableView\":true,\"key\":\"techniciansComments\",\"type\":\"textarea\",\"input\":true}]}";

	}

	/**
	 * Builds text-field components with two textfield builders and returns exactly those two, in
	 * that order. The first has only a key; the second has a key, a label and a description.
	 * Neither returned component is given a validate rule.
	 */
	public static Component[] getComponentsForTextFieldsTest(Validate validateRequired, Validate validateNotRequired) {
		Component textField1;
		Component textField2;
		// key is reassigned before each build, so each label and description string is computed
		// from the key of the component being built at that moment.
		String key;

		key = "textfield1";
		// Only the type and the key are passed to this builder, with no label, description or
		// validate.
		textField1 = new Component.Builder("textfield")
				.withKey(key)
				.build();

		key = "textfield2";
		// With key textfield2, the label becomes "TEXTFIELD2 textfield2" and the description "This
		// is description of textfield2". This method's description text has no "the", unlike the
		// other generators.
		textField2 = new Component.Builder("textfield")
				.withKey(key)
				.withLabel(key.toUpperCase() + " " + key)
				.withDescription("This is description of " + key)
				.build();

		key = "textfield3";
		new Component.Builder("textfield")
				.withKey(key)
				.withLabel(key.toUpperCase() + " " + key)
				.withDescription("This is description of " + key)
				.withValidate(validateRequired)
				.build();

		key = "textfield4";
		new Component.Builder("textfield")
				.withKey(key)
				.withLabel(key.toUpperCase() + " " + key)
				.withDescription("This is description of " + key)
				.withValidate(validateNotRequired)
				.build();

		// Array of length 2: index 0 holds textField1 and index 1 holds textField2.
		return new Component[] {
				textField1,
				textField2
		};
	}

	/**
	 * Builds five number components. They run from a bare key to a full label and description with
	 * an explicit required or not-required rule, plus one required component with no label. They
	 * are returned in a fixed order.
	 */
	public static Component[] getComponentsForNumbersTest(Validate validateRequired, Validate validateNotRequired) {
		Component component1;
		Component component2;
		Component component3;
		Component component4;

		// Declared apart from the numbered locals because its key is a fixed word rather than the
		// prefix plus a counter.
		Component componentEmptyReq;
		String key;

		// String plus int concatenates the digit, so key becomes "number1"; this component gets no
		// label, description or validate.
		key = "number" + 1;
		component1 = new Component.Builder("number")
				.withKey(key)
				.build();

		// Required rule with no label or description, so this required field is identified only by
		// its key.
		key = "numberEmptyReq";
		componentEmptyReq = new Component.Builder("number")
				.withKey(key)
				.withValidate(validateRequired)
				.build();

		key = "number" + 2;
		// "number" + 2 gives "number2". The label is "NUMBER2 number2" and the description "This
		// is the description of number2", with no validate passed.
		component2 = new Component.Builder("number")
				.withKey(key)
				.withLabel(key.toUpperCase() + " " + key)
				.withDescription("This is the description of " + key)
				.build();

		key = "number" + 3;
		// Same text pattern with key number3, plus the required rule shared with numberEmptyReq.
		component3 = new Component.Builder("number")
				.withKey(key)
				.withLabel(key.toUpperCase() + " " + key)
				.withDescription("This is the description of " + key)
				.withValidate(validateRequired)
				.build();

		key = "number" + 4;
		// Same text pattern with key number4, but with the not-required rule. number2 and number4
		// therefore differ only in having no validate versus required set to false.
		component4 = new Component.Builder("number")
				.withKey(key)
				.withLabel(key.toUpperCase() + " " + key)
				.withDescription("This is the description of " + key)
				.withValidate(validateNotRequired)
				.build();

		// Order is number1, numberEmptyReq, number2, number3, number4 at indices 0 to 4. The
		// required but unlabelled component sits second, not after the numbered series.
		return new Component[] {
				component1,
				componentEmptyReq,
				component2,
				component3,
				component4
		};
	}

	/**
	 * Date-time version of the number generator with the same five-slot order and keys datetime1,
	 * datetimeEmptyReq, datetime2, datetime3, datetime4. Here every component also carries a fixed
	 * non-ASCII text, including the bare and required-only ones, which get a label as well.
	 * getJsonForTextFieldTest is the one method shown here that calls this generator.
	 */
	public static Component[] getComponentsForDateTimeTest(Validate validateRequired, Validate validateNotRequired) {
		Component component1;
		Component component2;
		Component component3;
		Component component4;

		Component componentEmptyReq;
		String key;

		key = "datetime" + 1;
		// Unlike the first number, day and time components, this one gets a fixed label, so none
		// of the five date-time components is label-free.
		component1 = new Component.Builder("datetime")
				.withKey(key)
				.withLabel("По-русски")
				.build();

		key = "datetimeEmptyReq";
		// Required, with the same fixed label as datetime1. The first two slots therefore show
		// identical text and differ only in key and validation.
		componentEmptyReq = new Component.Builder("datetime")
				.withKey(key)
				.withLabel("По-русски")
				.withValidate(validateRequired)
				.build();

		key = "datetime" + 2;
		// The label becomes "DATETIME2 datetime2 " followed by the fixed text, and the description
		// ends with that same text after one space. toUpperCase() with no argument uses the
		// default locale, so the upper-cased part can differ on devices whose locale has its own
		// casing rule for the letter i.
		component2 = new Component.Builder("datetime")
				.withKey(key)
				.withLabel(key.toUpperCase() + " " + key + " " + "по-русски")
				.withDescription("This is the description of " + key + " " + "по-русски")
				.build();

		key = "datetime" + 3;
		// Key datetime3 with the required rule; the label and description follow the datetime2
		// pattern.
		component3 = new Component.Builder("datetime")
				.withKey(key)
				.withLabel(key.toUpperCase() + " " + key + " " + "по-русски")
				.withDescription("This is the description of " + key + " " + "по-русски")
				.withValidate(validateRequired)
				.build();

		key = "datetime" + 4;
		// Key datetime4 with the not-required rule, so it differs from datetime2 only by carrying
		// an explicit required set to false.
		component4 = new Component.Builder("datetime")
				.withKey(key)
				.withLabel(key.toUpperCase() + " " + key + " " + "по-русски")
				.withDescription("This is the description of " + key + " " + "по-русски")
				.withValidate(validateNotRequired)
				.build();

		// Indices 0 to 4 hold datetime1, datetimeEmptyReq, datetime2, datetime3 and datetime4.
		// getJsonForTextFieldTest joins all five onto an empty array.
		return new Component[] {
				component1,
				componentEmptyReq,
				component2,
				component3,
				component4
		};
	}

	/**
	 * Day generator, matching the number generator in structure and order; only the type string
	 * and the key prefix change. Keys run day1, dayEmptyReq, day2, day3, day4.
	 */
	public static Component[] getComponentsForDayTest(Validate validateRequired, Validate validateNotRequired) {
		Component component1;
		Component component2;
		Component component3;
		Component component4;

		Component componentEmptyReq;
		String key;

		// "day" + 1 yields "day1"; only the type and the key are given.
		key = "day" + 1;
		component1 = new Component.Builder("day")
				.withKey(key)
				.build();

		// Required with no label or description, mirroring numberEmptyReq for the day type.
		key = "dayEmptyReq";
		componentEmptyReq = new Component.Builder("day")
				.withKey(key)
				.withValidate(validateRequired)
				.build();

		key = "day" + 2;
		// The label becomes "DAY2 day2" and the description "This is the description of day2",
		// with no validate passed.
		component2 = new Component.Builder("day")
				.withKey(key)
				.withLabel(key.toUpperCase() + " " + key)
				.withDescription("This is the description of " + key)
				.build();

		key = "day" + 3;
		// day3 carries the required rule on top of the day2 text pattern.
		component3 = new Component.Builder("day")
				.withKey(key)
				.withLabel(key.toUpperCase() + " " + key)
				.withDescription("This is the description of " + key)
				.withValidate(validateRequired)
				.build();

		key = "day" + 4;
		// day4 carries the not-required rule, the explicit counterpart of day2 having none.
		component4 = new Component.Builder("day")
				.withKey(key)
				.withLabel(key.toUpperCase() + " " + key)
				.withDescription("This is the description of " + key)
				.withValidate(validateNotRequired)
				.build();

		// Five elements at indices 0 to 4, in the same order as the number and date-time
		// generators.
		return new Component[] {
				component1,
				componentEmptyReq,
				component2,
				component3,
				component4
		};
	}

	/**
	 * Time generator with the same five-slot pattern. Keys run time1, timeEmptyReq, time2, time3,
	 * time4, and every component is built with type "time".
	 */
	public static Component[] getComponentsForTimeTest(Validate validateRequired, Validate validateNotRequired) {
		Component component1;
		Component component2;
		Component component3;
		Component component4;

		Component componentEmptyReq;
		String key;

		// "time" + 1 yields "time1"; no label, description or validate.
		key = "time" + 1;
		component1 = new Component.Builder("time")
				.withKey(key)
				.build();

		// Required rule with no visible text, so only the key identifies it.
		key = "timeEmptyReq";
		componentEmptyReq = new Component.Builder("time")
				.withKey(key)
				.withValidate(validateRequired)
				.build();

		key = "time" + 2;
		// The label becomes "TIME2 time2" and the description "This is the description of time2".
		component2 = new Component.Builder("time")
				.withKey(key)
				.withLabel(key.toUpperCase() + " " + key)
				.withDescription("This is the description of " + key)
				.build();

		key = "time" + 3;
		// time3 adds the required rule to the time2 text pattern.
		component3 = new Component.Builder("time")
				.withKey(key)
				.withLabel(key.toUpperCase() + " " + key)
				.withDescription("This is the description of " + key)
				.withValidate(validateRequired)
				.build();

		key = "time" + 4;
		// time4 adds the not-required rule to the same text pattern.
		component4 = new Component.Builder("time")
				.withKey(key)
				.withLabel(key.toUpperCase() + " " + key)
				.withDescription("This is the description of " + key)
				.withValidate(validateNotRequired)
				.build();

		// Returned in the order time1, timeEmptyReq, time2, time3, time4.
		return new Component[] {
				component1,
				componentEmptyReq,
				component2,
				component3,
				component4
		};
	}

	/**
	 * Builds four text-area components with no required-but-unlabelled slot. The returned array
	 * therefore has length 4, not 5, and textarea2 sits at index 1 rather than 2.
	 */
	public static Component[] getComponentsForTextAreasTest(Validate validateRequired, Validate validateNotRequired) {
		Component component1;
		Component component2;
		Component component3;
		Component component4;

		String key;

		// "textarea" + 1 yields "textarea1", built with only the type and the key.
		key = "textarea" + 1;
		component1 = new Component.Builder("textarea")
				.withKey(key)
				.build();

		key = "textarea" + 2;
		// The label becomes "TEXTAREA2 textarea2" and the description "This is the description of
		// textarea2".
		component2 = new Component.Builder("textarea")
				.withKey(key)
				.withLabel(key.toUpperCase() + " " + key)
				.withDescription("This is the description of " + key)
				.build();

		key = "textarea" + 3;
		// textarea3 gets the required rule in addition to the label and description.
		component3 = new Component.Builder("textarea")
				.withKey(key)
				.withLabel(key.toUpperCase() + " " + key)
				.withDescription("This is the description of " + key)
				.withValidate(validateRequired)
				.build();

		key = "textarea" + 4;
		// textarea4 gets the not-required rule in addition to the label and description.
		component4 = new Component.Builder("textarea")
				.withKey(key)
				.withLabel(key.toUpperCase() + " " + key)
				.withDescription("This is the description of " + key)
				.withValidate(validateNotRequired)
				.build();

		// Indices 0 to 3 hold textarea1, textarea2, textarea3 and textarea4.
		return new Component[] {
				component1,
				component2,
				component3,
				component4
		};
	}

	/**
	 * Passes straight through to the view's own getJsonElement and returns its result unchanged. A
	 * null questionView throws NullPointerException at this call.
	 */
	public static JsonElement getJsonElement(QuestionView questionView) {
		return questionView.getJsonElement();
	}

	/**
	 * Concatenates two arrays into a fresh one without changing either input. The first array's
	 * elements come first, followed by the second's.
	 */
	private static Component[] join(Component[] array1, Component[] array2) {
		// Sized to the combined length. A null argument fails here with NullPointerException.
		// Lengths whose sum passes Integer.MAX_VALUE wrap to a negative size, and the allocation
		// then throws NegativeArraySizeException.
		Component[] arrayAll = new Component[array1.length + array2.length];
		// The first array fills indices 0 to array1.length - 1. Only references are copied, so the
		// input and the result point to the same Component objects.
		System.arraycopy(array1, 0, arrayAll, 0, array1.length);
		// The second array starts right after the first. For lengths 2 and 5, it fills indices 2
		// to 6 of a seven-slot result.
		System.arraycopy(array2, 0, arrayAll, array1.length, array2.length);
		// A new array is returned even when one or both inputs are empty; with two empty inputs,
		// the result has length 0.
		return arrayAll;
	}

}
