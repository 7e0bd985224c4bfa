package kz.seltetia.android.core.model
