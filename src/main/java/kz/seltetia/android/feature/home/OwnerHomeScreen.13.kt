package kz.seltetia.android.feature.home
