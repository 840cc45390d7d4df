package com.galdetro.androidlibraries;

import java.util.Random;

public class ApiValidator {

    // Returns a non-negative four-digit number in the range 2020..9999
    private int randomNumberGenerator()
    {
        int random=0, diff=7980;
        Random rand = new Random();

        int num = rand.nextInt();
        while(num<0) {num=rand.nextInt();}

        random=((num%diff)+2020);

        return random;
    }

    // Splits the four-digit number into two two-digit keys
    private int[] keyGenerator(int num) {

        int[] keys = new int[2];

        String numString = num+"";

        String evenString = numString.substring(0, 2), oddString = numString.substring(2, 4);

        keys[0]=Integer.parseInt(evenString);
        keys[1]=Integer.parseInt(oddString);

        return keys;

    }

    // XORs even-indexed chars with evenKey and odd-indexed chars with oddKey, then hex-encodes them
    private String encodeData(String data, int evenKey, int oddKey) {

        String result = "";
        int size = data.length();

        for(int i = 0; i<size; i++) {

            char ch = data.charAt(i), xoredChar;

            if(i%2 == 0) {
                xoredChar = (char)(ch^evenKey);
            } else {
                xoredChar = (char)(ch^oddKey);
            }

            if(xoredChar=='\0') result+="\0"; else {
                String temp = Integer.toHexString(xoredChar);
                if(temp.length() == 1) temp = "0" + temp;
                result+=temp;
            }

        }

        return result;

    }

    // XORs each digit with 'A' and hex-encodes the result
    private String encodeRandomNumber (int randomNum) {

        String random = randomNum + "";
        String result = "";

        for(int i = 0; i<random.length(); i++) {

            char ch = random.charAt(i), res;

            res = (char)(ch ^ 'A');

            if(res=='\0') result += "\0"; else {
                String temp = Integer.toHexString(res);
                if (temp.length() == 1) temp = "0" + temp;
                result += temp;
            }

        }

        return result;

    }

    public String validateApi(String appId, String instanceID) {

        String apiKey = "";

        int randomNumber = randomNumberGenerator();
        int[] keys = keyGenerator(randomNumber);

        apiKey += encodeData(appId, keys[0], keys[1]);
        apiKey += encodeRandomNumber(randomNumber);
        apiKey += encodeData(instanceID, keys[0], keys[1]);

        return apiKey;

    }

}
