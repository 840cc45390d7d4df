/*
 * Computes a difference and a union of two ArrayLists, treating elements as equal when their
 * @PrimaryProperty field values are equal, as read by PrimaryPropertyParser. addLists calls
 * subtractLists to find the new elements of the second list, then appends them after the whole
 * first list.
 */
package com.galdetro.mobileit.unifile.helpers;

import java.util.ArrayList;
import java.util.InputMismatchException;

public class ListOperations {

//    Returns the elements of list1 whose primary property does not occur in list2
    public <T> ArrayList<T> subtractLists(ArrayList<T> list1,ArrayList<T> list2)throws Exception{

        ArrayList<T> resultList=new ArrayList<>();
        Object secondaryListPrimaryPropertyObject;
        PrimaryPropertyParser parser=new PrimaryPropertyParser();
        boolean isCommon=false;
        try {

            // list2 must also hold an element, since its first element is read below.
            if (list1.size()<=0){
                throw new InputMismatchException("Main List Cannot be of size 0");
            }

            if (!list1.getClass().equals(list2.getClass())){
                throw new InputMismatchException("Elements in collection are not of same type");
            }

            // Only the first elements' classes are compared; later elements are not checked.
            if (!(list1.get(0)).getClass().equals(list2.get(0).getClass())){
                throw new InputMismatchException("Collections not of same type");
            }
            // Keeps, in list1 order, each element whose key matches no key in list2; e.g. keys [A,
            // B, C] minus [B] gives [A, C].
            for(T model1:list1){
                isCommon = false;
                Object mainListPrimaryPropertyObject = parser.parse(model1);
                for (T model2:list2){
                    secondaryListPrimaryPropertyObject = parser.parse(model2);
                    if (mainListPrimaryPropertyObject.equals(secondaryListPrimaryPropertyObject)) {
                        isCommon = true;
                    }
                }
                if(!isCommon) {
                    resultList.add(model1);
                }
            }
            return resultList;
        }
        catch (Exception ex){
            throw ex;
        }
    }

    public <T> ArrayList<T> addLists(ArrayList<T> list1, ArrayList<T> list2)throws Exception{
        ArrayList<T> resultList=new ArrayList<>();
        try {
            if ( list1.size() == 0 && list2.size()==0){
                return resultList;
            }
            else if ( list1.size() == 0){
                // When one side is empty, the other argument itself is returned, not a copy.
                return list2;
            }
            else if (list2.size() ==0){
                return list1;
            }

            // subtractLists runs the same type checks, so a mismatch throws from there first; e.g.
            // [A, B] plus [B, C] gives [A, B, C], keeping list1's B.
            ArrayList<T> extraElementsFromList2=subtractLists(list2,list1);

            if (!list1.getClass().equals(list2.getClass())){
                throw new InputMismatchException("Elements in collection are not of same type");
            }

            if (!(list1.get(0)).getClass().equals(list2.get(0).getClass())){
                throw new InputMismatchException("Collections not of same type");
            }
            for(T model1:list1){
                resultList.add(model1);
            }

            for(T model:extraElementsFromList2){
                resultList.add(model);
            }
            return resultList;
        }
        catch (Exception ex){
            throw ex;
        }
    }
}
