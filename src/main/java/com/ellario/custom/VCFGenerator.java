/*
 * Exports a list of Contact objects into a single vCard 3.0 file at a given path using ez-vcard.
 * generateVCF opens the writer, registers two custom scribes and always closes the writer.
 * generateVCard builds one VCard per contact by calling the setters in a fixed order. Simple
 * fields come straight from the contact, and grouped fields come from groups looked up by name
 * through the shared ApplicationData. Each grouped field carries its numeric type and its label as
 * the FIELD_TYPE and PARAM_TYPE parameters.
 */
package com.ellario.custom;

import android.content.Context;
import android.graphics.Bitmap;

import com.ellario.data.AppConstant;
import com.ellario.data.ApplicationData;
import com.ellario.data.Contact;
import com.ellario.data.Field;
import com.ellario.data.Group;

import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.io.text.VCardWriter;
import ezvcard.parameter.ImageType;
import ezvcard.property.Address;
import ezvcard.property.DateOrTimeProperty;
import ezvcard.property.Email;
import ezvcard.property.Impp;
import ezvcard.property.Nickname;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.Related;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Url;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

public class VCFGenerator {

	private Context context;
	private ApplicationData appData;
	private ArrayList<Contact> contacts;
	private File vcfFile ;

	public VCFGenerator(Context incontext, String filePath, ArrayList<Contact> incontacts){

		this.context = incontext;
		this.contacts = incontacts;
		// Only the File object is created here; nothing is opened or written until generateVCF
		// runs.
		vcfFile = new File(filePath);
		appData = ApplicationData.getSharedInstance();

	}

	public void generateVCF(){
		VCardWriter writer = null;
		
		try{
			writer = new VCardWriter(vcfFile, VCardVersion.V3_0);
			// With version strictness off, properties that vCard 3.0 does not support are still
			// written instead of being dropped.
			writer.setVersionStrict(false);
			writer.registerScribe(new AndroidCustomFieldScribe());
			// This scribe lets the writer serialize the DateOrTimeProperty values that
			// setContactEvents adds.
			writer.registerScribe(new DateTimePropertyScribe());
			generateVCard(writer);
		}catch(Exception e){
			e.printStackTrace();
			AppDebugLog.println("Exception In generateVCF : "+e.getLocalizedMessage());
		}finally{
			// Closing in finally releases the file even when generation failed; errors from close
			// are only logged.
			if(writer != null){
				try {
					writer.close();
				} catch (Exception e) {
					e.printStackTrace();
					AppDebugLog.println("Exception in finally of generateVCF :"+e.getLocalizedMessage());
				}
			}
		}
	}
	
	private void generateVCard(VCardWriter writer){
		
		try{
			// The try wraps the whole loop, so an exception for one contact stops the remaining
			// contacts, while cards already written stay in the file.
			for(Contact contact : contacts) {

				VCard vCard = new VCard();
				setContactPhoto(contact,vCard);
				setContactName(contact,vCard);
				setContactNickName(contact,vCard);
				setContactOrganization(contact,vCard);
				setContactNote(contact, vCard);
				
				// A lookup yields null when the contact has no such group, and each setter below
				// then adds nothing.
				Group phoneNumberGroup = appData.getGroupByName(contact, AppConstant.CONTACT_GROUP_PHONE);
				setContactPhoneNumbers(phoneNumberGroup, vCard);

				Group emailGroup = appData.getGroupByName(contact, AppConstant.CONTACT_GROUP_EMAIL);
				setContactEmails(emailGroup, vCard);

				Group addressGroup = appData.getGroupByName(contact, AppConstant.CONTACT_GROUP_ADDRESS);
				setContactAddresses(addressGroup, vCard);

				Group imGroup = appData.getGroupByName(contact, AppConstant.CONTACT_GROUP_IM);
				setContactIMs(imGroup, vCard);

				Group websiteGroup = appData.getGroupByName(contact, AppConstant.CONTACT_GROUP_WEBSITE);
				setContactWebsites(websiteGroup, vCard);

				Group eventGroup = appData.getGroupByName(contact, AppConstant.CONTACT_GROUP_EVENT);
				setContactEvents(eventGroup, vCard);

				Group relationGroup = appData.getGroupByName(contact, AppConstant.CONTACT_GROUP_RELATION);
				setContactRelations(relationGroup, vCard);

				Group sipGroup = appData.getGroupByName(contact, AppConstant.CONTACT_GROUP_SIP);
				setContactSIPAddresses(sipGroup, vCard);
				
				// One card is written per contact, in list order.
				writer.write(vCard);

			}
		}catch(Exception e){
			e.printStackTrace();
			AppDebugLog.println("Exception In generateVCard : "+e.getLocalizedMessage());
		}	
	}

	public void setContactPhoto(Contact contact, VCard vCard){
		 try {
			 Bitmap bitmap = contact.getContactFullImage();

			 // The full image is preferred, with the smaller image as the fallback.
			 if(bitmap == null){
				 bitmap = contact.getContactImage();
			 }
			 if(bitmap != null){
               ByteArrayOutputStream stream = new ByteArrayOutputStream();
			   // The photo is JPEG-encoded at quality 100 and added with the JPEG image type.
			   bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			   byte[] photoByteArray = stream.toByteArray();
			   if(photoByteArray != null){
				   Photo photo = new Photo(photoByteArray,ImageType.JPEG);
				   vCard.addPhoto(photo);
			   }
			 }
		    }catch(Exception e){
		    	e.printStackTrace();
		    	AppDebugLog.println("Exception in setContactPhoto : "+e.getLocalizedMessage());
		    }
	  }
	
	public void setContactNote(Contact contact, VCard vcard){
		
		// The note must be non-null; an empty note adds no NOTE property. The nickname and
		// organization setters follow the same rule.
		if(contact.getNote().length() > 0){
			vcard.addNote(contact.getNote());
		}
	}
	
	public void setContactNickName(Contact contact, VCard vcard) {
		
		if(contact.getNickName().length() > 0){
			Nickname nickName = new Nickname();
			nickName.getValues().add(contact.getNickName());
			vcard.setNickname(nickName);
		}
	}
	
	private void setContactOrganization(Contact contact, VCard vCard) {
		
		if(contact.getOrganization().length() > 0){
			Organization organization = new Organization();
			organization.getValues().add(contact.getOrganization());
			// vCard reads ORG values after the first as organizational units, so the title is
			// written in that position, after the company.
			organization.getValues().add(contact.getTitle());
			vCard.setOrganization(organization);
		}
	}
	
	/**
	  * Set contact Name
	  * @param contact
	  * @param vCard
	  */
	 public void setContactName(Contact contact, VCard vCard) {
	    
		 // FN comes from the display name, and N is built from the given and family names.
		 vCard.setFormattedName(contact.getDisplayName());

		 	 StructuredName structuredName = new StructuredName();
			 structuredName.setGiven(contact.getFirstName());
				structuredName.setFamily(contact.getLastName());
		 	 vCard.setStructuredName(structuredName);
	    }
	 
	 public void setContactSIPAddresses(Group sipGroup, VCard vCard){
		 
		 if(sipGroup != null){
			 ArrayList<Field> fieldList = sipGroup.getFields();
			 
			 for (Field field : fieldList) {
				 
				int fieldType = field.getFieldType();
				String fieldLabel = field.getFieldLabel();
				String fieldValue = field.getFieldValue();
				
				// Each SIP address becomes a custom field made from the SIP type constant, the
				// field type as a string, the label and the value.
				AndroidCustomField custField = AndroidCustomField.dir(AppConstant.VCF_SIP_ADDRESS_TYPE, Integer.toString(fieldType), fieldLabel, fieldValue);
				vCard.addProperty(custField);	
				
			}
		 }
	 }
	 
	 public void setContactRelations(Group relationGroup, VCard vCard){
		 
		 if(relationGroup != null){
			 ArrayList<Field> fieldList = relationGroup.getFields();
			 
			 for (Field field : fieldList) {
				 
				int fieldType = field.getFieldType();
				String fieldLabel = field.getFieldLabel();
				String fieldValue = field.getFieldValue();
				
				Related relation = new Related();
				relation.setText(fieldValue);
				// Worked example: a field of type 2 labelled Home gives a RELATED property with
				// text set to its value, "2" under FIELD_TYPE and "Home" under PARAM_TYPE. Every
				// grouped setter tags its properties this way.
				relation.addParameter(AppConstant.FIELD_TYPE,Integer.toString(fieldType));
				relation.addParameter(AppConstant.PARAM_TYPE, fieldLabel);
				vCard.addRelated(relation);
				
			}
		 }
	 }
	 
	 public void setContactEvents(Group eventGroup, VCard vCard){
		 
		 if(eventGroup != null){
			 ArrayList<Field> fieldList = eventGroup.getFields();
			 
			 for (Field field : fieldList) {
				 
				int fieldType = field.getFieldType();
				String fieldLabel = field.getFieldLabel();
				String fieldValue = field.getFieldValue();
				
				// The event value stays plain text, and the registered DateTimePropertyScribe
				// writes it escaped as it is.
				DateOrTimeProperty date = new DateOrTimeProperty(fieldValue);
				date.addParameter(AppConstant.FIELD_TYPE,Integer.toString(fieldType));
				date.addParameter(AppConstant.PARAM_TYPE, fieldLabel);
				vCard.addProperty(date);
			}
		 }
	 }
	 
	 private void setContactIMs(Group imGroup, VCard vCard){
		 
		 if(imGroup != null){
			 ArrayList<Field> fieldList = imGroup.getFields();
			 
			 for (Field field : fieldList) {
				 
				int fieldType = field.getFieldType();
				String fieldLabel = field.getFieldLabel();
				String fieldValue = field.getFieldValue();
				
				// The IM value is passed straight to Impp as its URI text.
				Impp imp = new Impp(fieldValue);
				imp.addParameter(AppConstant.FIELD_TYPE,Integer.toString(fieldType));
				imp.addParameter(AppConstant.PARAM_TYPE, fieldLabel);
				vCard.addImpp(imp);
			}
		 }
     }
	 
	 private void setContactWebsites(Group websiteGroup, VCard vCard){
		 
		 if(websiteGroup != null){
			 ArrayList<Field> fieldList = websiteGroup.getFields();
			 
			 for (Field field : fieldList) {
				 
				int fieldType = field.getFieldType();
				String fieldLabel = field.getFieldLabel();
				String fieldValue = field.getFieldValue();
				
				Url websiteUrl = new Url(fieldValue);
				websiteUrl.addParameter(AppConstant.FIELD_TYPE,Integer.toString(fieldType));
				websiteUrl.addParameter(AppConstant.PARAM_TYPE, fieldLabel);
				vCard.addUrl(websiteUrl);
			}
		 }
     }
	 
	 private void setContactPhoneNumbers(Group group, VCard vCard) {
		 if(group != null){
			 ArrayList<Field> fieldList = group.getFields();
			 
			 for (Field field : fieldList) {
				 
				int fieldType = field.getFieldType();
				String fieldLabel = field.getFieldLabel();
				String fieldValue = field.getFieldValue();
				
				Telephone telephone = new Telephone(fieldValue);
				telephone.addParameter(AppConstant.FIELD_TYPE,Integer.toString(fieldType));
				telephone.addParameter(AppConstant.PARAM_TYPE, fieldLabel);
			    vCard.addTelephoneNumber(telephone);
			}
		 }
	}
	 
	 private void setContactEmails(Group group, VCard vCard){
		 
		 if(group != null){
			 ArrayList<Field> fieldList = group.getFields();
			 
			 for (Field field : fieldList) {
				 
				int fieldType = field.getFieldType();
				String fieldLabel = field.getFieldLabel();
				String fieldValue = field.getFieldValue();
				
				Email email = new Email(fieldValue);
				email.addParameter(AppConstant.FIELD_TYPE,Integer.toString(fieldType));
				email.addParameter(AppConstant.PARAM_TYPE, fieldLabel);
			    vCard.addEmail(email);
			}
		 }
	 }
	 
	 private void setContactAddresses(Group group, VCard vCard) {
		 if(group != null){
			 ArrayList<Field> fieldList = group.getFields();
			 
			 for (Field field : fieldList) {
				 
				int fieldType = field.getFieldType();
				String fieldLabel = field.getFieldLabel();
				String fieldValue = field.getFieldValue();
				
				Address address = new Address();
				address.addParameter(AppConstant.FIELD_TYPE,Integer.toString(fieldType));
				address.addParameter(AppConstant.PARAM_TYPE, fieldLabel);
				// The whole field value goes into the street component; the other address parts
				// stay empty.
				address.setStreetAddress(fieldValue);
			    vCard.addAddress(address);
			}
		 }
	}
}
