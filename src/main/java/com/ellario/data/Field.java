/*
 * Holds one typed contact field value with its label and id; the setters ignore null and map a
 * type of 0 or less to the custom type.
 */
package com.ellario.data;

public class Field {

	private int type = AppConstant.Field_TYPE_CUSTOM;
	private long id;
	private String value = AppConstant.NULL_STRING;
	private String fieldLabel = AppConstant.NULL_STRING;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	// getters && setters

	public String getFieldValue() {
		return value;
	}

	public void setFieldValue(String fieldValue) {

		if (fieldValue != null) {
			this.value = fieldValue;
		}
	}

	public String getFieldLabel() {
		return fieldLabel;
	}

	public void setFieldLabel(String fieldKey) {

		if (fieldKey != null) {
			this.fieldLabel = fieldKey;
		}
	}

	public int getFieldType() {
		return type;
	}

	public void setFieldType(int fieldType) {
		// Example: -3 and 0 both become Field_TYPE_CUSTOM, while 3 is kept as given.
		this.type = fieldType <= 0 ? AppConstant.Field_TYPE_CUSTOM
				: fieldType;
	}
}
