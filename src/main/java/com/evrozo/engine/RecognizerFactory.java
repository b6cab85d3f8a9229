/*
 * Maps a TengineID to a newly built Recognizer, creating a fresh instance on every call. Ten ids
 * each have a dedicated recognizer class, and every other id falls back to BankCardRecognizer.
 */
package com.evrozo.engine;

import com.idcard.TengineID;
import com.evrozo.engine.recognizer.BankCardRecognizer;
import com.evrozo.engine.recognizer.BusinessLicenseRecognizer;
import com.evrozo.engine.recognizer.DrivingLicenseRecognizer;
import com.evrozo.engine.recognizer.HongKongPermitRecognizer;
import com.evrozo.engine.recognizer.IdCardRecognizer;
import com.evrozo.engine.recognizer.PassportRecognizer;
import com.evrozo.engine.recognizer.PlateRecognizer;
import com.evrozo.engine.recognizer.SocialSecurityRecognizer;
import com.evrozo.engine.recognizer.TicketRecognizer;
import com.evrozo.engine.recognizer.VehicleLicenseRecognizer;

public class RecognizerFactory {
	
	public Recognizer createRecognizer(TengineID tengineID){
		Recognizer recognizer=null;
		// Switching on a null tengineID throws NullPointerException before any case is matched.
		switch (tengineID) {
		case TIDCARD2:
		    
			recognizer=new IdCardRecognizer();
			break;
		case TIDLPR:
			
			recognizer=new PlateRecognizer();
			break;
		case TIDJSZCARD:
			
			recognizer=new DrivingLicenseRecognizer();
			break;
		case TIDXSZCARD:

			recognizer=new VehicleLicenseRecognizer();
			break;
		case TIDTICKET:

			recognizer=new TicketRecognizer();
			break;
		case TIDBANK:

			recognizer=new BankCardRecognizer();
			break;
		case TIDSSCCARD:

			recognizer=new SocialSecurityRecognizer();
			break;
		case TIDPASSPORT:
			recognizer=new PassportRecognizer();
			break;
		case TIDBIZLIC:
			recognizer=new BusinessLicenseRecognizer();
			break;
			case TIDEEPHK:
				recognizer=new HongKongPermitRecognizer();
				break;
		// An id without a case gets bank-card recognition rather than an error or a null.
		default:
			recognizer=new BankCardRecognizer();
			break;
		}
		return recognizer;
		
	}

}
