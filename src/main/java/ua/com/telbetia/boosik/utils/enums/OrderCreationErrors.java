/*
 * Plain constants with no overrides, so toString() gives names such as transport_photos; the
 * groups cover order fields, people, photos, courier data and transport.
 */
package ua.com.telbetia.boosik.utils.enums;

public enum OrderCreationErrors {
    // General orders info
    from_adr,
    to_adr,
    description,
    price,
    size,

    // People information
    from_person,
    to_person,
    time_search,

    photos,

    // Courier registration(editing)
    avatar,
    first_name,
    last_name,
    email,
    salary_card,
    documents,
    accept,

    // Courier transport(editing)
    transport_license_plate,
    transport_body,
    transport_model,
    transport_brand,
    transport_photos

}
