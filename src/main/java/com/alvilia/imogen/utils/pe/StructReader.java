/*
 * Fills an object's declared fields from the stream by reflection, in the order getDeclaredFields
 * returns them. Field type picks the decoder: little-endian byte, short, int and long scalars, and
 * arrays whose existing length sets how many elements are read. A field typed as the owner's class
 * is skipped. Any other type aborts with IOException.
 */
package com.alvilia.imogen.utils.pe;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.math.BigInteger;

public final class StructReader {
        public static Object readFields(Object toSet, Object structPrototype, MappedFileInputStream stream) throws IOException {
		Field[] fields = structPrototype.getClass().getDeclaredFields();
		for (Field f : fields) {
			try { 
				// Class.toString gives a primitive's bare keyword and an array's "class [" plus a
				// type code; these comparisons depend on that.
				if (f.getType().toString().equals("byte")) {
					f.setByte(structPrototype, stream.readByte());
				}
				
				else if (f.getType().toString().equals("short")) {
					// Low byte first: 0x34 then 0x12 give 0x1234.
					f.setShort(structPrototype, (short) ((stream.readUnsignedByte() & 255) | ((stream.readUnsignedByte() & 255) << 8)));
				}
				
				else if (f.getType().toString().equals("int")) {
					f.setInt(structPrototype, stream.readInt());
				}

				else if (f.getType().toString().equals("long")) {
					// The low word is masked to unsigned and the high word stays signed. The
					// shift-and-add then builds high * 2^32 + low; for example, high 1 and low 2
					// give 4294967298.
					long lowWord = stream.readInt() & 0xFFFFFFFFL;
					long highWord = stream.readInt();
					
					String lowText = Long.toString(lowWord);
					String highText = Long.toString(highWord);
					
					BigInteger value = new BigInteger(highText);
					BigInteger lowValue = new BigInteger(lowText);
					
					value = value.shiftLeft(32);
					value = value.add(lowValue);
					
					f.setLong(structPrototype, value.longValue());
				} 
				
				else if (f.getType().toString().equals("class [S")) {
					// The array must already exist; its current length decides how many elements
					// are read.
					int arrayLen = Array.getLength(f.get(structPrototype));

					for (int i = 0; i < arrayLen; i++) {
						// One byte per element through read(), so each value is 0 to 255, or -1 at
						// the end of the data.
						Array.setShort(f.get(structPrototype), i, (short) (stream.read()));
					}
				}
				
				else if (f.getType().toString().equals("class [C")) {
					int arrayLen = Array.getLength(f.get(structPrototype));

					for (int i = 0; i < arrayLen; i++) {
						Array.setChar(f.get(structPrototype), i, (char) stream.read());
					}
				}
				
				else if (f.getType().toString().equals("class [B")) {
					int arrayLen = Array.getLength(f.get(structPrototype));

					for (int i = 0; i < arrayLen; i++) {
						// Unlike the short, char and int arrays, this keeps signed values, and
						// running out of data throws instead of storing -1.
						Array.setByte(f.get(structPrototype), i, stream.readByte());
					}
					
				} else if (f.getType().toString().equals("class [I")) {
					int arrayLen = Array.getLength(f.get(structPrototype));

					for (int i = 0; i < arrayLen; i++) {
						Array.setInt(f.get(structPrototype), i, stream.read());
					}
				} 
				
				else {
					// A field typed as toSet's class is left untouched and consumes no bytes.
					if (f.getType() == toSet.getClass()) {
						// do nothing
					} else {
						throw new IOException(new StringBuilder("Can't parse field of type: ").append(f.getType()).toString());
					}
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				// Reflection errors are printed and the loop moves on to the next field;
				// readFields still returns the object.
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} 
		}
		
		return structPrototype;
	}
}
