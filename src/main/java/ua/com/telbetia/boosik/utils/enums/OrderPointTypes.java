/*
 * Plain constants tagging order points, their mock variants, a temporary mark and courier route or
 * car.
 */
package ua.com.telbetia.boosik.utils.enums;

public enum OrderPointTypes {
    FROM,
    TO,
    MOCK_FROM,
    MOCK_TO,
    TEMP_ADD_MARK,
    COURIER_ROUTE,
    COURIER_CAR

}
