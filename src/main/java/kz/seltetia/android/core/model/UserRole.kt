/*
 * Defines the two user roles, owner and admin, as lowercase constants.
 */
package kz.seltetia.android.core.model

enum class UserRole { owner, admin }
