package initfile;

import java.util.ArrayList;

/**
 * The houses read from the init file.
 */
public class InformationInitFile {

	public ArrayList<House> houses = new ArrayList<House>();
	
	public void addHouse(House _house){
		houses.add(_house);
	}
}
